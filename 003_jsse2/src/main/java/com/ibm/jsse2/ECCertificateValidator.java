/*
 * Checks the elliptic curves of a certificate chain's public keys during a TLS handshake,
 * alongside a handshake entry point that starts processing only once. The constructor reads a
 * timeout and registers CLIENT_HELLO as a handled message type. doHandshake starts the handshake
 * at most once per instance. The two check methods work independently: one checks each EC key's
 * curve against curveConstraints, and the other requires every key to be EC and on a curve
 * compatible with the first certificate's. Class loading builds a table of message strings that
 * both checks and the setup code read by index.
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

class ECCertificateValidator extends HandshakeMessage
{
    private static final String[] MESSAGES;
    
    /**
     * Never negative: the constructor replaces negative property values with DEFAULT_TIMEOUT.
     */
    final long timeout;
    HandshakeContext context;
    KeyExchangeSupport.KeyExchange keyExchange;
    SessionSupport.SessionInfo sessionInfo;
    static final boolean debugEnabled;
    byte[] pendingBytes = null;
    static final AlgorithmConstraints algorithmConstraints;
    private static final long DEFAULT_TIMEOUT = 5000L;

    ECCertificateValidator(final TransportContext transport, final SocketContext socketContext) throws IOException {
        super(transport, socketContext);
        // Read in a privileged block, so the lookup works under a restrictive security manager; a
        // missing property yields DEFAULT_TIMEOUT.
        final long longValue = AccessController.doPrivileged(new GetLongAction(ECCertificateValidator.MESSAGES[0], DEFAULT_TIMEOUT));
        // For example, a property value of -1 gives a timeout of 5000, while 0 is kept as 0.
        this.timeout = ((longValue >= 0L) ? longValue : DEFAULT_TIMEOUT);
        handshakeTypes.put(HandshakeType.CLIENT_HELLO.id, HandshakeType.CLIENT_HELLO);
    }
    
    @Override
    void doHandshake() throws IOException {
        if (!config.active) {
            return;
        }
        if (started) {
            return;
        }
        HandshakeType.begin(this);
        started = true;
    }
    
    /**
     * Does nothing unless curveMode is 1 or 2. Keys that are not EC are skipped, but a missing
     * key, an EC key without parameters or an unsupported curve ends the check with an exception.
     */
    void checkCertificateCurves(final X509Certificate[] certificates) throws Exception {
        try {
            if (CertificateChecks.curveMode != 1 && CertificateChecks.curveMode != 2) {
                return;
            }
        }
        catch (Exception ex) {
            throw this.wrapException(ex);
        }
        for (int i = 0; i < certificates.length; ++i) {
            final PublicKey publicKey = certificates[i].getPublicKey();
            try {
                if (publicKey == null) {
                    throw new Exception(ECCertificateValidator.MESSAGES[12]);
                }
                if (!(publicKey instanceof ECPublicKey)) {
                    continue;
                }
            }
            catch (Exception ex2) {
                throw this.wrapException(ex2);
            }
            final ECParameterSpec params = ((ECPublicKey)publicKey).getParams();
            if (params == null) {
                throw new Exception(ECCertificateValidator.MESSAGES[6]);
            }
            // The curve is identified from its domain parameters, not from the certificate's
            // algorithm name.
            final int id = NamedCurves.NamedCurve.of(params).id;
            try {
                if (!NamedCurves.isSupported(id, curveConstraints)) {
                    throw new Exception(ECCertificateValidator.MESSAGES[11]);
                }
            }
            catch (Exception ex3) {
                throw this.wrapException(ex3);
            }
        }
    }
    
    /**
     * Stricter than checkCertificateCurves: every key in the chain must be EC. Only the first
     * certificate's curve is checked against curveConstraints, and each later curve need only be
     * compatible with that first one.
     */
    void checkCurveConsistency(final X509Certificate[] certificates) throws Exception {
        try {
            if (CertificateChecks.chainCurveMode != 1 && CertificateChecks.chainCurveMode != 2) {
                return;
            }
        }
        catch (Exception ex) {
            throw this.wrapException(ex);
        }
        // Holds the first certificate's curve id. It is set while handling index 0, before any
        // later index reads it.
        int firstId = -1;
        for (int i = 0; i < certificates.length; ++i) {
            final PublicKey publicKey = certificates[i].getPublicKey();
            try {
                if (publicKey == null) {
                    throw new Exception(ECCertificateValidator.MESSAGES[8]);
                }
                if (!(publicKey instanceof ECPublicKey)) {
                    throw new Exception(ECCertificateValidator.MESSAGES[8]);
                }
            }
            catch (Exception ex2) {
                throw this.wrapException(ex2);
            }
            final ECParameterSpec params = ((ECPublicKey)publicKey).getParams();
            if (params == null) {
                throw new Exception(ECCertificateValidator.MESSAGES[7]);
            }
            final int id = NamedCurves.NamedCurve.of(params).id;
            // For a chain of three certificates, index 0 sets firstId and is checked for support,
            // then indexes 1 and 2 are each compared against that id.
            if (i == 0) {
                firstId = id;
                try {
                    if (!NamedCurves.isSupported(id, curveConstraints)) {
                        throw new Exception(ECCertificateValidator.MESSAGES[9]);
                    }
                    continue;
                }
                catch (Exception ex3) {
                    throw this.wrapException(ex3);
                }
            }
            try {
                if (NamedCurves.isCompatible(id, firstId)) {
                    continue;
                }
                throw new Exception(ECCertificateValidator.MESSAGES[3]);
            }
            catch (Exception ex4) {
                throw this.wrapException(ex4);
            }
        }
    }
    
    /**
     * Returns its argument unchanged, so the rethrown exception is the original one.
     */
    private static Exception wrapException(final Exception ex) {
        return ex;
    }
    
    static {
        // Decodes the packed message table, part by part, each part prefixed by its length.
        final String[] array = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = ' ';
        int offset = -1;
        int key = 54;
        boolean lastPart = false;
        while (true) {
            offset++;
            // Each part is preceded by one character giving its length; offset is advanced past
            // that character before the part is read.
            final char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int n = 0;
            do {
                final int mask;
                // The mask cycles through seven values by character position, and each character
                // is XORed with the current key combined with that mask.
                switch (n % 7) {
                    case 0: {
                        mask = 120;
                        break;
                    }
                    case 1: {
                        mask = 52;
                        break;
                    }
                    case 2: {
                        mask = 123;
                        break;
                    }
                    case 3: {
                        mask = 47;
                        break;
                    }
                    case 4: {
                        mask = 72;
                        break;
                    }
                    case 5: {
                        mask = 39;
                        break;
                    }
                    default: {
                        mask = 125;
                        break;
                    }
                }
                chars[n] = (char)(chars[n] ^ (key ^ mask));
                n++;
            } while (n < chars.length);
            // Interned entries can be compared by identity with other interned strings.
            array[count++] = new String(chars).intern();
            if ((offset += partLength) < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            // After the first source runs out, the loop switches to a second source with its own
            // key and starting length. It stops after that second source.
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = ';';
            offset = -1;
            key = 119;
            lastPart = true;
        }
        MESSAGES = array;
        // Chooses which of two messages is logged, each under its own logger category.
        debugEnabled = SystemProperties.getBoolean(ECCertificateValidator.MESSAGES[1], false);
        if (ECCertificateValidator.debugEnabled) {
            if (SSLLogger.isOn && SSLLogger.isOn(ECCertificateValidator.MESSAGES[4])) {
                SSLLogger.fine(ECCertificateValidator.MESSAGES[2]);
            }
        }
        else if (SSLLogger.isOn) {
            if (SSLLogger.isOn(ECCertificateValidator.MESSAGES[13])) {
                SSLLogger.fine(ECCertificateValidator.MESSAGES[5]);
            }
        }
        // Built once at class load from a table entry and a cipher-suite decomposer, then shared
        // by all instances.
        algorithmConstraints = new LegacyAlgorithmConstraints(ECCertificateValidator.MESSAGES[10], new CipherSuiteDecomposer());
    }
}
