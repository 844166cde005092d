package com.ibm.jsse2;

import java.security.interfaces.ECPublicKey;

/**
 * The ephemeral EC keys of the key exchange.
 */
final class KeyShareExtensions {
    private KeyShareExtensions() {
    }

    /** The server's own ephemeral public key. */
    static class EcPublicKeyExtension implements ServerExtensionItem {
        /**
         * The key is stored as given, with no curve or group check.
         */
        final ECPublicKey publicKey;

        EcPublicKeyExtension(ECPublicKey publicKey) {
            this.publicKey = publicKey;
        }
    }

    /** The server's ephemeral public key as the client received it, with its group. */
    static final class KeyShareEntry implements ClientExtensionItem {
        /**
         * The key and its group are stored as given; nothing here checks one against the other.
         */
        final ECPublicKey publicKey;
        final NamedCurves.NamedGroup namedGroup;

        KeyShareEntry(ECPublicKey publicKey, NamedCurves.NamedGroup namedGroup) {
            this.publicKey = publicKey;
            this.namedGroup = namedGroup;
        }
    }
}
