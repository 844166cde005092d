package com.ibm.jsse2;

/**
 * The handshake state of the client side.
 */
abstract class ClientHandshakeState extends HandshakeState implements ClientHandshaker
{
  ClientHandshakeState(HandshakeTransport context, HandshakeConnection configContext)
    throws java.io.IOException
  {
    super(context, configContext);
  }
}
