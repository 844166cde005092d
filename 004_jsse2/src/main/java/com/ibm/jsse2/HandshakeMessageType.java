package com.ibm.jsse2;

import java.io.IOException;

/**
 * Handshake message types of the handshake state.
 */
enum HandshakeMessageType
{
  CLIENT_HELLO((byte) 1);

  final byte id;

  HandshakeMessageType(byte id)
  {
    this.id = id;
  }

  /** Starts the handshake: its first message to wait for is the ClientHello. */
  static void begin(HandshakeState context)
    throws IOException
  {
    // Clearing first drops expectations left from an earlier handshake, so only ClientHello is
    // accepted next.
    context.expectedMessages.clear();
    context.expectedMessages.put(CLIENT_HELLO.id, CLIENT_HELLO);
  }

  /** A handshake message. */
  interface Message
  {
  }
}
