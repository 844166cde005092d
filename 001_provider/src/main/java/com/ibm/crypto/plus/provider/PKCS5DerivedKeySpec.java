/*
 * Holds the inputs of a PKCS#5 key derivation, unchanged after construction; PBKDF.deriveKeyPBKDF1
 * reads each getter and passes the values, with the key length in bits, to the native derivation.
 */
package com.ibm.crypto.plus.provider;

import java.security.spec.KeySpec;

/**
 * The parameters of a PKCS#5 derived key: password, salt, iteration count,
 * key length and the encryption function.
 */
public class PKCS5DerivedKeySpec implements KeySpec
{
    private final char[] password;
    private final byte[] salt;
    private final int iterationCount;
    private final int keyLength;
    private final String encryptionFunction;

    public PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount, int keyLength,
                               String encryptionFunction)
    {
        // Copies both arrays, so later changes by the caller do not reach the spec; a null
        // password or salt throws NullPointerException here.
        this.password = password.clone();
        this.salt = salt.clone();
        this.iterationCount = iterationCount;
        this.keyLength = keyLength;
        this.encryptionFunction = encryptionFunction;
    }

    public char[] getPassword()
    {
        return password.clone();
    }

    public byte[] getSalt()
    {
        return salt.clone();
    }

    public int getIterationCount()
    {
        return iterationCount;
    }

    public int getKeyLength()
    {
        return keyLength;
    }

    public String getEncryptionFunction()
    {
        return encryptionFunction;
    }
}
