package com.ibm.jsse2;

import javax.net.ssl.SSLException;

/**
 * The connection of a handshake: whether it is ready to start, its protocol, and its fatal errors.
 */
class HandshakeConnection extends TransportContext
{
  boolean active;
  TlsVersion protocolVersion;

  SSLException fatal(HandshakeAlert alert, String message)
  {
    // Alert.valueOf throws if a HandshakeAlert name has no Alert constant of the same name.
    return fatal(Alert.valueOf(alert.name()), message);
  }

  SSLException fatal(HandshakeAlert alert, Throwable cause)
  {
    return fatalWithCause(Alert.valueOf(alert.name()), cause.getMessage(), cause);
  }
}
