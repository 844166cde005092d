package com.ibm.jsse2;

import java.io.IOException;

/**
 * Handshake message types of the handshake state.
 */
enum p
{
  CLIENT_HELLO((byte) 1);

  final byte id;

  p(byte id)
  {
    this.id = id;
  }

  /** Starts the handshake: its first message to wait for is the ClientHello. */
  static void a(aa context)
    throws IOException
  {
    context.d.clear();
    context.d.put(CLIENT_HELLO.id, CLIENT_HELLO);
  }

  /** A handshake message. */
  interface a
  {
  }
}
