package com.ibm.jsse2;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The keys that sign and verify the server's key exchange.
 */
final class SignatureExtensions {
    private SignatureExtensions() {
    }

    /** The server's signing key. */
    static class SignatureKeyHolder implements ServerExtensionItem {
        /**
         * selectSigner picks only schemes whose key algorithm equals this key's algorithm name,
         * ignoring case.
         */
        final PrivateKey privateKey;

        SignatureKeyHolder(PrivateKey privateKey) {
            this.privateKey = privateKey;
        }
    }

    /** The server's public key, from its certificate, as the client holds it. */
    static class PublicKeyHolder implements ClientExtensionItem {
        final PublicKey publicKey;

        PublicKeyHolder(PublicKey publicKey) {
            this.publicKey = publicKey;
        }
    }
}
