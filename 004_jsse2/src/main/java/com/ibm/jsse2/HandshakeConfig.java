package com.ibm.jsse2;

import java.util.EnumSet;
import java.util.Set;

/**
 * The handshake configuration: the extensions it enables, and the extended master secret settings
 * (use it, allow resuming sessions without it, allow full handshakes without it).
 */
final class HandshakeConfig
{
  /**
   * These flags are static, so they are shared by every handshake in the process, unlike the
   * per-instance enabled set.
   */
  static boolean useExtendedMasterSecret = true;
  static boolean allowLegacyResumption = true;
  static boolean allowLegacyMasterSecret = true;

  /**
   * Every extension starts enabled.
   */
  final Set<HandshakeExtension> enabled = EnumSet.allOf(HandshakeExtension.class);

  boolean isEnabled(HandshakeExtension extension)
  {
    return enabled.contains(extension);
  }
}
