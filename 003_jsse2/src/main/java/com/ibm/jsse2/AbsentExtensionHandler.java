package com.ibm.jsse2;

import java.io.IOException;

/**
 * Reacts to a hello extension that a message lacks.
 */
interface AbsentExtensionHandler
{
  /**
   * Runs when the message lacks the extension; it may reject the message by throwing IOException.
   */
  void absent(HandshakeStateContext context, HandshakeMessageType.Message message)
    throws IOException;
}
