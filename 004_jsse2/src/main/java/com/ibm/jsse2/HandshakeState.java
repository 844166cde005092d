package com.ibm.jsse2;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of one handshake: the messages expected next, the connection, the configuration,
 * the sessions and the negotiated extensions.
 */
abstract class HandshakeState implements HandshakeStateContext
{
  /**
   * Keyed by message id; HandshakeMessageType.begin resets this map to hold ClientHello only.
   */
  final Map<Byte, HandshakeMessageType> expectedMessages = new HashMap<>();
  boolean started;
  final HandshakeConnection connection;
  Collection<Integer> curveConstraints;
  /**
   * Each state gets its own configuration, though the extended master secret flags inside it are
   * static and shared.
   */
  HandshakeConfig config = new HandshakeConfig();
  Sessions.Session handshakeSession;
  Sessions.Session resumingSession;
  boolean isResumption;
  TlsVersion negotiatedProtocol;
  final Map<HandshakeExtension, HandshakeExtension.ExtensionSpec> handshakeExtensions = new HashMap<>();

  HandshakeState(HandshakeTransport transport, HandshakeConnection connection)
    throws IOException
  {
    this.connection = connection;
  }

  /** Starts the handshake when the connection is ready. */
  abstract void doHandshake()
    throws IOException;
}
