package com.ibm.jsse2;

import java.security.interfaces.ECPublicKey;

/**
 * The ephemeral EC keys of the ECDH key exchange.
 */
final class EcdhKeyExchange {
    private EcdhKeyExchange() {
    }

    /** The server's own ephemeral public key. */
    static final class EcCertificateCredential extends KeyShareExtensions.EcPublicKeyExtension implements ClientCredential {
        EcCertificateCredential(ECPublicKey publicKey) {
            super(publicKey);
        }
    }

    /** The server's ephemeral public key as the client received it, with its curve. */
    static final class EcPublicCredential implements ServerCredential {
        final ECPublicKey publicKey;
        final SupportedGroupsExtension.NamedCurve namedCurve;

        /**
         * Both references are stored as given, with no null check, and the curve is not compared
         * with the key's parameters.
         */
        EcPublicCredential(ECPublicKey publicKey, SupportedGroupsExtension.NamedCurve namedCurve) {
            this.publicKey = publicKey;
            this.namedCurve = namedCurve;
        }
    }
}
