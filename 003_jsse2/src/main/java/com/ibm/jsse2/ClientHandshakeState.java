package com.ibm.jsse2;

/**
 * The handshake state of the client side.
 */
abstract class ClientHandshakeState extends HandshakeState implements ClientHandshaker
{
  ClientHandshakeState(HandshakeTransport transport, HandshakeConnection connection)
    throws java.io.IOException
  {
    // Construction fails with any IOException the superclass throws.
    super(transport, connection);
  }
}
