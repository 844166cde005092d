package com.ibm.jsse2;

import javax.net.ssl.SSLException;

/**
 * The connection of a handshake: whether it is ready to start, its protocol, and its fatal errors.
 */
class bb extends TransportContext
{
  boolean i;
  TlsVersion r;

  SSLException a(g alert, String message)
  {
    return fatal(Alert.valueOf(alert.name()), message);
  }

  SSLException a(g alert, Throwable cause)
  {
    return fatalWithCause(Alert.valueOf(alert.name()), cause.getMessage(), cause);
  }
}
