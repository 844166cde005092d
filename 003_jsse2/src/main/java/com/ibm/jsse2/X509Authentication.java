package com.ibm.jsse2;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The keys of X.509 authentication.
 */
final class X509Authentication {
    private X509Authentication() {
    }

    /** The server's signing key. */
    static final class KeyMaterial extends SignatureExtensions.SignatureKeyHolder implements ClientCredential {
        /**
         * As a ClientCredential, this key can stand among a ServerHandshakeContext's possessions.
         */
        KeyMaterial(PrivateKey privateKey) {
            super(privateKey);
        }
    }

    /** The server's public key, from its certificate, as the client holds it. */
    static final class PeerKeyMaterial extends SignatureExtensions.PublicKeyHolder implements ServerCredential {
        PeerKeyMaterial(PublicKey publicKey) {
            super(publicKey);
        }
    }
}
