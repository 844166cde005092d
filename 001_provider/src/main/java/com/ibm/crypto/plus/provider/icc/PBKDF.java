package com.ibm.crypto.plus.provider.icc;

import com.ibm.crypto.plus.provider.PKCS5DerivedKeySpec;
import java.util.Arrays;

/**
 * PKCS#5 password-based key derivation, computed by the native library.
 */
public final class PBKDF
{
    private PBKDF()
    {
    }

    /**
     * PKCS#5 v1.5 derivation; the key length of the spec is in bits.
     */
    public static byte[] deriveKeyPBKDF1(ICCContext ctx, PKCS5DerivedKeySpec spec)
        throws ICCException
    {
        char[] password = spec.getPassword();
        // Each char is narrowed to its low 8 bits, so 'A' (0x0041) becomes 0x41 and any higher
        // bits are dropped.
        byte[] pwd = new byte[password.length];
        for (int i = 0; i < password.length; i++)
            pwd[i] = (byte) password[i];
        // Clears the copy returned by the spec; the spec's own password is untouched.
        Arrays.fill(password, ' ');
        try
        {
            return NativeInterface.PBKDF1_derive_key(ctx.getId(), spec.getEncryptionFunction(), pwd,
                spec.getSalt(), spec.getIterationCount(), spec.getKeyLength());
        }
        finally
        {
            // Runs on failure too, so the byte form of the password is zeroed whatever the native
            // call does.
            Arrays.fill(pwd, (byte) 0);
        }
    }

    /**
     * PKCS#5 v2.0 derivation with the given pseudo-random function.
     */
    public static byte[] deriveKeyPBKDF2(ICCContext ctx, String function, byte[] password, byte[] salt,
                                         int iterations, int keyLengthBits)
        throws ICCException
    {
        // The key length is passed through in bits. The password array is neither copied nor
        // cleared here, so clearing it is the caller's job.
        return NativeInterface.PBKDF2_derive_key(ctx.getId(), function, password, salt, iterations, keyLengthBits);
    }
}
