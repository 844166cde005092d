package com.ibm.jsse2;

/**
 * Alerts of the handshake state, by the names of Alert.
 */
enum HandshakeAlert
{
  /**
   * Names must match Alert constants, because HandshakeConnection maps them with Alert.valueOf.
   */
  UNEXPECTED_MESSAGE,
  UNSUPPORTED_EXTENSION,
  HANDSHAKE_FAILURE
}
