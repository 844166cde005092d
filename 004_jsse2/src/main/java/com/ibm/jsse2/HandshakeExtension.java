package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Hello extensions of the handshake state.
 */
enum HandshakeExtension
{
  /**
   * Both constants share id 23, so a lookup by id alone cannot tell them apart.
   */
  CH_EXTENDED_MASTER_SECRET(23, "extended_master_secret"),
  SH_EXTENDED_MASTER_SECRET(23, "extended_master_secret");

  final int id;
  final String name;

  HandshakeExtension(int id, String name)
  {
    this.id = id;
    this.name = name;
  }

  /** Consumes the data of an extension. */
  interface ExtensionConsumer
  {
    void consume(HandshakeStateContext context, HandshakeMessageType.Message message, ByteBuffer data)
      throws IOException;
  }

  /** The negotiated form of an extension. */
  interface ExtensionSpec
  {
  }
}
