package com.ibm.jsse2;

/**
 * Record protection.
 */
final class SecurityUtil {
    private SecurityUtil() {
    }

    /**
     * The cipher that protects outgoing records; the default one leaves them in the clear.
     */
    static final class WriteCipher {
        final CipherState state = new CipherState();
        private final int overhead;
        private boolean enabled;

        private WriteCipher(int overhead, boolean enabled) {
            this.overhead = overhead;
            this.enabled = enabled;
        }

        static WriteCipher createDefault() {
            // No overhead, and disabled, so records go out unprotected.
            return new WriteCipher(0, false);
        }

        /** Bytes the cipher adds in front of the fragment, such as an explicit IV. */
        int headerOverhead() {
            return overhead;
        }

        /** The largest fragment that fits a record of the given size after its header. */
        int maxFragment(int recordSize, int headerSize) {
            // For example, 1000 - 5 - 16 = 979 for a 5-byte header and 16 bytes of overhead.
            return recordSize - headerSize - overhead;
        }

        void reset() {
            // Only disables; the overhead and the state are kept.
            enabled = false;
        }

        boolean isEnabled() {
            return enabled;
        }
    }
}
