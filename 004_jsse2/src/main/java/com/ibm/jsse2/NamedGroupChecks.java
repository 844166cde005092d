package com.ibm.jsse2;

import java.security.spec.ECParameterSpec;
import java.util.Collection;

/**
 * Named-group checks of the handshake state.
 */
final class NamedGroupChecks
{
  /**
   * Delegates so that handshake and certificate checks share one rule.
   */
  static boolean isSupported(int id, Collection<Integer> allowedIds)
  {
    return NamedCurves.isSupported(id, allowedIds);
  }

  static boolean isCompatible(int id, int firstId)
  {
    return NamedCurves.isCompatible(id, firstId);
  }

  /** The named group of a curve. */
  static final class Curves
  {
    /**
     * Null for a curve outside the three named groups.
     */
    static NamedCurves.NamedGroup of(ECParameterSpec params)
    {
      return NamedCurves.NamedGroup.forParameters(params);
    }
  }
}
