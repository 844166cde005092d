/*
 * Holds the server side of a TLS handshake. The constructor reads a timeout from a system property
 * and registers ClientHello as the only message expected first. doHandshake then starts the
 * message flow once, while the connection is active. Two certificate-chain checks test
 * elliptic-curve keys against the inherited curveConstraints, each only when its CurveChecks mode
 * is 1 or 2. Class loading builds the shared string table, the debug flag and the algorithm
 * constraints used by every instance.
 */
package com.ibm.jsse2;

import com.ibm.security.util.LegacyAlgorithmConstraints;

import java.io.IOException;
import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import sun.security.action.GetLongAction;

class ServerHandshakeState extends HandshakeState
{
  /**
   * Read once at class load from a boolean property, default false; it also picks which of two
   * fine-level log messages is written.
   */
  static final boolean debugEnabled;
  byte[] pendingBytes;
  /**
   * Shared by all instances and built once from a constraint string and an SslAlgorithmDecomposer.
   */
  static final AlgorithmConstraints algorithmConstraints;
  ServerHandshakeMessages messages;
  KeyExchanges.Exchange keyExchange;
  Sessions.Session session;
  private static final long DEFAULT_TIMEOUT = 5000L;
  final long timeout;
  private static final String[] strings;

  static {

    // Decodes the string table: each chunk is XORed with a per-string key and a 7-step pattern
    String[] table = new String[14];
    int count = 0;
    String enc = "";
    int encLength = enc.length();
    int chunkLength = 24;
    int pos = -1;
    int key = 126;
    boolean second = false;
    while (true)
    {
      pos++;
      char[] arrayOfChar = enc.substring(pos, pos + chunkLength).toCharArray();
      int l = 0;
      do
      {
        int mask;
        switch (l % 7)
        {
        case 0:
          mask = 105;
          break;
        case 1:
          mask = 121;
          break;
        case 2:
          mask = 51;
          break;
        case 3:
          mask = 91;
          break;
        case 4:
          mask = 11;
          break;
        case 5:
          mask = 85;
          break;
        default:
          mask = 58;
          break;
        }
        arrayOfChar[l] = (char) (arrayOfChar[l] ^ (key ^ mask));
        l++;
      }
      while (l < arrayOfChar.length);
      table[count++] = new String(arrayOfChar).intern();
      if ((pos += chunkLength) < encLength)
      {
        chunkLength = enc.charAt(pos);
        continue;
      }
      if (second) {
        break;
      }
      enc = "";
      encLength = enc.length();
      chunkLength = 124;
      pos = -1;
      key = 120;
      second = true;
    }
    strings = table;
    debugEnabled = BooleanProperty.get(strings[10], false);
    if (debugEnabled)
    {
      if ((SSLLogger.isOn) && (SSLLogger.isOn(strings[9]))) {
          SSLLogger.fine(strings[1]);
      }
    }
    else if ((SSLLogger.isOn) && (SSLLogger.isOn(strings[8]))) {
          SSLLogger.fine(strings[2]);
    }
    algorithmConstraints = new LegacyAlgorithmConstraints
                    (strings[0],
                     new SslAlgorithmDecomposer());
  }

  ServerHandshakeState(HandshakeTransport transport, HandshakeConnection connection)
    throws IOException
  {
    super(transport, connection);

    pendingBytes = null;

    // GetLongAction returns the named Long system property, or 5000 when it is unset; running it
    // privileged lets the read succeed under a restrictive security manager.
    long l = AccessController.doPrivileged(new GetLongAction(strings[7], DEFAULT_TIMEOUT));

    // A negative setting such as -1 falls back to 5000, while 0 is kept as given.
    timeout = (l >= 0L ? l : DEFAULT_TIMEOUT);

    // Until later steps register more types, a ClientHello is the only handshake message accepted.
    expectedMessages.put(HandshakeMessageType.CLIENT_HELLO.id, HandshakeMessageType.CLIENT_HELLO);
  }

  @Override
  void doHandshake()
    throws IOException
  {
    // The started flag makes repeat calls no-ops, and nothing begins while the connection is
    // inactive, so the call can be repeated once it becomes active.
    if ((connection.active) && (!started))
    {
      HandshakeMessageType.begin(this);

      started = true;
    }
  }

  void checkCertificateCurves(X509Certificate[] certificates)
    throws Exception
  {
    // Other modes skip the check; an empty array passes, and certificates whose keys are not EC
    // are skipped rather than rejected.
    if ((CurveChecks.curveMode == 1) || (CurveChecks.curveMode == 2))
    {
      for (int i = 0; i < certificates.length; i++)
      {
        PublicKey publicKey = certificates[i].getPublicKey();
        if (publicKey == null) {
          throw new Exception(strings[5]);
        }
        if (!(publicKey instanceof ECPublicKey)) {
          continue;
        }
        ECParameterSpec params = ((ECPublicKey)publicKey).getParams();
        if (params == null) {
          throw new Exception(strings[3]);
        }
        // Curve parameters are mapped to a named-group id, and any certificate whose group fails
        // curveConstraints aborts the whole check.
        int groupId = NamedGroupChecks.Curves.of(params).id;
        if (!NamedGroupChecks.isSupported(groupId, curveConstraints)) {
          throw new Exception(strings[11]);
        }
      }
    }
  }

  void checkCurveConsistency(X509Certificate[] certificates)
    throws Exception
  {
    // Unlike checkCertificateCurves, once this check is enabled every certificate must carry an EC
    // key with parameters.
    if ((CurveChecks.chainCurveMode != 1) && (CurveChecks.chainCurveMode != 2)) {
      return;
    }

    int firstGroupId = -1;
    for (int i = 0; i < certificates.length; i++)
    {
      PublicKey publicKey = certificates[i].getPublicKey();
      if (publicKey == null) {
        throw new Exception(strings[13]);
      }
      if (!(publicKey instanceof ECPublicKey)) {
        throw new Exception(strings[13]);
      }
      ECParameterSpec params = ((ECPublicKey)publicKey).getParams();
      if (params != null) {
        int groupId = NamedGroupChecks.Curves.of(params).id;
        // The first certificate fixes the reference group and must be supported. Later ones need
        // only be compatible with it: in a three-certificate chain, certificates 1 and 2 are each
        // compared with the group of certificate 0.
        if (i == 0)
        {
          firstGroupId = groupId;
          if (!NamedGroupChecks.isSupported(groupId, curveConstraints)) {
            throw new Exception(strings[12]);
          }
        }
        else if (!NamedGroupChecks.isCompatible(groupId, firstGroupId)) {
          throw new Exception(strings[4]);
        }
      } else {
        throw new Exception(strings[6]);
      }
    }
  }
}
