package com.ibm.jsse2;

import java.security.spec.ECParameterSpec;
import java.util.Collection;

/**
 * Named-group checks of the handshake state.
 */
final class a_
{
  static boolean b(int id, Collection<Integer> allowedIds)
  {
    return NamedCurves.isSupported(id, allowedIds);
  }

  static boolean a(int id, int firstId)
  {
    return NamedCurves.isCompatible(id, firstId);
  }

  /** The named group of a curve. */
  static final class j
  {
    static NamedCurves.NamedGroup a(ECParameterSpec params)
    {
      return NamedCurves.NamedGroup.forParameters(params);
    }
  }
}
