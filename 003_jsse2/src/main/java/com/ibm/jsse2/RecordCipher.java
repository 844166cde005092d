package com.ibm.jsse2;

/**
 * Record protection.
 */
final class RecordCipher {
    private RecordCipher() {
    }

    /** Counts the records sent under a cipher; the sequence number must not wrap. */
    static final class Authenticator {
        private long sequence;

        /**
         * Returns the current number and then advances it, so the first record gets 0.
         */
        long nextSequence() {
            return sequence++;
        }

        boolean isOverflowed() {
            // Read as unsigned, -1 is the largest 64-bit value; one more call would wrap the count
            // to 0.
            return sequence == -1L;
        }
    }

    /**
     * The cipher of outgoing records; the initial one leaves them in the clear.
     */
    static final class CipherSpec {
        final Authenticator authenticator = new Authenticator();
        private final int nonceSize;
        private final boolean blockCipher;

        private CipherSpec(int nonceSize, boolean blockCipher) {
            this.nonceSize = nonceSize;
            this.blockCipher = blockCipher;
        }

        static CipherSpec initialSpec() {
            // No explicit nonce and no block cipher.
            return new CipherSpec(0, false);
        }

        /** Drops what the cipher holds once it is replaced; the initial cipher holds nothing. */
        void dispose() {
        }

        /** The largest fragment that fits a packet of the given size after its header and the nonce. */
        int calculateFragmentSize(int packetLimit, int headerSize) {
            // For example, a limit of 1000, a header of 5 and a nonce of 8 give 987.
            return packetLimit - headerSize - nonceSize;
        }

        int explicitNonceSize() {
            return nonceSize;
        }

        boolean isBlockCipher() {
            return blockCipher;
        }
    }
}
