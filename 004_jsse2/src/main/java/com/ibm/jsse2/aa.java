package com.ibm.jsse2;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of one handshake: the messages expected next, the connection, the configuration,
 * the sessions and the negotiated extensions.
 */
abstract class aa implements I
{
  final Map<Byte, p> d = new HashMap<>();
  boolean q;
  final bb g_2;
  Collection<Integer> k_2;
  aJ h = new aJ();
  z.b o;
  z.b s;
  boolean r;
  TlsVersion w;
  final Map<com.ibm.jsse2.o, com.ibm.jsse2.o.c> J = new HashMap<>();

  aa(bf context, bb configContext)
    throws IOException
  {
    g_2 = configContext;
  }

  /** Starts the handshake when the connection is ready. */
  abstract void b()
    throws IOException;
}
