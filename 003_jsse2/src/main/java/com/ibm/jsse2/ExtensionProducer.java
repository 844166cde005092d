package com.ibm.jsse2;

import java.io.IOException;

/**
 * Produces the data of a hello extension.
 */
interface ExtensionProducer
{
  /**
   * Builds the data of this extension for the hello message being produced.
   */
  byte[] produce(HandshakeStateContext context, HandshakeMessageType.Message message)
    throws IOException;
}
