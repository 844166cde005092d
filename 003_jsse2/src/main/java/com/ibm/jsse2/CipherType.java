package com.ibm.jsse2;

/**
 * Kinds of bulk ciphers.
 */
enum CipherType {
    /**
     * AEAD_CIPHER makes CipherSuite.forName drop the MAC.
     */
    NULL_CIPHER,
    STREAM_CIPHER,
    BLOCK_CIPHER,
    AEAD_CIPHER
}
