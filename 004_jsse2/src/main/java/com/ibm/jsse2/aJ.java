package com.ibm.jsse2;

import java.util.EnumSet;
import java.util.Set;

/**
 * The handshake configuration: the extensions it enables, and the extended master secret settings
 * (t: use it, u: allow resuming sessions without it, v: allow full handshakes without it).
 */
final class aJ
{
  static boolean t = true;
  static boolean u = true;
  static boolean v = true;

  final Set<o> enabled = EnumSet.allOf(o.class);

  boolean a(o extension)
  {
    return enabled.contains(extension);
  }
}
