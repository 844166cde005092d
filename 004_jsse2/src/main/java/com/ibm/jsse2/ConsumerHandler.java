package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Consumes a received handshake message.
 */
interface ConsumerHandler {
    void consume(ConnectionContext context, ByteBuffer message) throws IOException;
}
