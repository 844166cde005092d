/*
 * Pairs each bulk cipher of a suite with the JCE transformation string and the CipherType that
 * record protection uses.
 */
package com.ibm.jsse2;

/**
 * The bulk ciphers of the cipher suites, with their transformations.
 */
enum BulkCipher {
    /**
     * The transformation is null here, and cipherType NULL_CIPHER marks that case.
     */
    B_NULL(null, CipherType.NULL_CIPHER),
    /**
     * Constants of the same family share a transformation, so the key size is told apart only by
     * the constant itself.
     */
    B_RC4_40("RC4", CipherType.STREAM_CIPHER),
    B_RC4_128("RC4", CipherType.STREAM_CIPHER),
    B_DES_40("DES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_DES("DES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_3DES("DESede/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_AES_128("AES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_AES_256("AES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_AES_128_GCM("AES/GCM/NoPadding", CipherType.AEAD_CIPHER),
    B_AES_256_GCM("AES/GCM/NoPadding", CipherType.AEAD_CIPHER);

    final String transformation;
    final CipherType cipherType;

    BulkCipher(String transformation, CipherType cipherType) {
        this.transformation = transformation;
        this.cipherType = cipherType;
    }
}
