/*
 * Wraps a java.security.Signature for TLS signing and verifying. When built with the algorithm
 * named by messages[9], data is not passed to the signature as it arrives. It goes into two
 * digests instead, and sign or verify feeds their joined 36-byte output to the signature.
 * Otherwise each update goes straight to the signature. The digestsReset flag records whether the
 * digests hold no data, so init calls reset them only when needed. Calls run init, then any number
 * of updates, then one sign or verify.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import jdk.internal.access.SharedSecrets;

final class TlsSignature {
    /**
     * Obtained once in the constructor and reused across every init, sign and verify call on this
     * object.
     */
    private Signature signature;
    private MessageDigest md5Digest;
    private MessageDigest sha1Digest;
    /**
     * True when both digests hold no data: set by reset and by computing the digest, cleared by
     * any update in digest mode.
     */
    private boolean digestsReset;
    /**
     * Set true only by the constructor for the digest algorithm; it picks the path in every
     * update, init, sign and verify.
     */
    boolean useDigests = false;

    /**
     * For the digest algorithm the two digests start fresh, so digestsReset begins true.
     */
    TlsSignature(String algorithm) throws NoSuchAlgorithmException {
        this.signature = AlgorithmFactory.getSignature(algorithm);
        if (algorithm.equals(messages[9])) {
            this.useDigests = true;
            this.md5Digest = AlgorithmFactory.getPrimaryDigest();
            this.sha1Digest = AlgorithmFactory.getSecondaryDigest();
            this.digestsReset = true;
        }

    }

    /**
     * digestsReset is left as it is, so if it is true the next init will not reset these supplied
     * digests and their current data stays in.
     */
    void setDigests(MessageDigest md5Digest, MessageDigest sha1Digest) {
        this.md5Digest = md5Digest;
        this.sha1Digest = sha1Digest;
    }

    /**
     * Skips the reset when the flag says the digests are already empty, avoiding needless provider
     * calls.
     */
    private void resetDigests() {
        try {
            if (!this.digestsReset) {
                this.md5Digest.reset();
                this.sha1Digest.reset();
                this.digestsReset = true;
            }

        } catch (ProviderException e) {
            // passThrough returns the same exception, so it is rethrown unchanged.
            throw passThrough(e);
        }
    }

    /**
     * Resetting first drops data left from an earlier operation that ended without sign or verify.
     */
    void initVerify(PublicKey key) throws InvalidKeyException {
        if (this.useDigests) {
            this.resetDigests();
        }
        try {
            this.signature.initVerify(key);
            // The message is built only when SSLLogger is on and the named debug option is set.
            if (SSLLogger.isOn && SSLLogger.isOn(messages[13])) {
                SSLLogger.finest(messages[6] + key.getAlgorithm() + messages[3] + this.signature.getProvider());
            }
        } catch (InvalidKeyException e) {
            throw passThrough(e);
        }
    }

    /**
     * Parameters are applied during initialization through the JDK-internal signature access;
     * digests are reset first as in the other init methods.
     */
    void initVerify(PublicKey key, AlgorithmParameterSpec spec) throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        if (this.useDigests) {
            this.resetDigests();
        }
        SharedSecrets.getJavaSecuritySignatureAccess().initVerify(this.signature, key, spec);
    }

    /**
     * A null key is refused before the digests are reset or the signature is touched.
     */
    void initSign(PrivateKey key) throws InvalidKeyException {
        try {
            if (key == null) {
                throw new InvalidKeyException(messages[11]);
            }
        } catch (ProviderException e) {
            throw passThrough(e);
        }

        if (this.useDigests) {
            this.resetDigests();
        }

        try {
            this.signature.initSign(key);
            if (SSLLogger.isOn && SSLLogger.isOn(messages[10])) {
                SSLLogger.finest(messages[8] + key.getAlgorithm() + messages[5] + this.signature.getProvider());
            }

        } catch (ProviderException e) {
            // The provider failure is wrapped in a new ProviderException naming the algorithm and
            // provider, with the original kept as its cause.
            throw new ProviderException(messages[14]
                    + this.signature.getAlgorithm() +
                    messages[1] +
                    this.signature.getProvider().getName() +
                    messages[4], e);
        }
    }

    /**
     * Same as the one-argument form, but the given SecureRandom is passed to the signature.
     */
    void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        try {
            if (key == null) {
                throw new InvalidKeyException(messages[0]);
            }
        } catch (ProviderException e) {
            throw passThrough(e);
        }

        if (this.useDigests) {
            this.resetDigests();
        }

        try {
            this.signature.initSign(key, random);
            if (SSLLogger.isOn && SSLLogger.isOn(messages[13])) {
                SSLLogger.finest(messages[6] + key.getAlgorithm() + messages[15] + this.signature.getProvider());
            }

        } catch (ProviderException e) {
            throw new ProviderException(messages[7]
                    + this.signature.getAlgorithm()
                    + messages[12] +
                    this.signature.getProvider().getName()
                    + messages[2], e);
        }
    }

    /**
     * Key check and digest reset as above, then parameters and randomness are applied at init
     * through the JDK-internal access.
     */
    void initSign(PrivateKey key, AlgorithmParameterSpec spec, SecureRandom random) throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        try {
            if (key == null) {
                throw new InvalidKeyException(messages[0]);
            }
        } catch (ProviderException e) {
            throw passThrough(e);
        }

        if (this.useDigests) {
            this.resetDigests();
        }

        SharedSecrets.getJavaSecuritySignatureAccess().initSign(this.signature, key, spec, random);
    }

    /**
     * In digest mode the signature gets nothing until sign or verify; only the two digests grow.
     */
    void update(byte b) throws SignatureException {
        if (this.useDigests) {
            this.digestsReset = false;
            this.md5Digest.update(b);
            this.sha1Digest.update(b);
        } else {
            this.signature.update(b);
        }

    }

    void update(byte[] data) throws SignatureException {
        // Covers the whole array; a null array fails with NullPointerException at data.length.
        this.update(data, 0, data.length);
    }

    void update(byte[] data, int offset, int length) throws SignatureException {
        if (this.useDigests) {
            this.digestsReset = false;
            this.md5Digest.update(data, offset, length);
            this.sha1Digest.update(data, offset, length);
        } else {
            this.signature.update(data, offset, length);
        }

    }

    /**
     * Builds 36 bytes: the md5Digest result fills offsets 0 to 15 and the sha1Digest result fills
     * offsets 16 to 35. Finishing each digest also resets it, which is why the flag goes back to
     * true. It returns null outside digest mode, but sign and verify call it only in digest mode.
     */
    private byte[] computeTls10Digest() throws DigestException {
        if (this.useDigests) {
            byte[] digest = new byte[36];
            this.md5Digest.digest(digest, 0, 16);
            this.sha1Digest.digest(digest, 16, 20);
            this.digestsReset = true;
            return digest;
        } else {
            return null;
        }
    }

    /**
     * In digest mode the 36-byte value is the only data given to the signature before signing; a
     * DigestException becomes the cause of a SignatureException.
     */
    byte[] sign() throws SignatureException {
        byte[] digest;
        if (this.useDigests) {
            try {
                digest = this.computeTls10Digest();
                this.signature.update(digest);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)(new SignatureException()).initCause(e);
            }
        }

        return this.signature.sign();
    }

    boolean verify(byte[] signatureBytes) throws SignatureException {
        byte[] digest;
        if (this.useDigests) {
            try {
                digest = this.computeTls10Digest();
                this.signature.update(digest);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)(new SignatureException()).initCause(e);
            }
        }

        // Verifies the whole array against the data or digest value fed so far.
        return this.signature.verify(signatureBytes, 0, signatureBytes.length);
    }

    /**
     * In digest mode the range is copied and passed to the one-argument verify; offset 2 and
     * length 128 copy indexes 2 through 129.
     */
    boolean verify(byte[] signatureBytes, int offset, int length) throws SignatureException {
        if (this.useDigests) {
            return this.verify(Arrays.copyOfRange(signatureBytes, offset, offset + length));
        }
        return this.signature.verify(signatureBytes, offset, length);
    }

    /**
     * Returns the wrapped object itself, so calls made on it change this wrapper's state.
     */
    Signature getSignature() {
        return this.signature;
    }

    Provider getProvider() {
        return this.signature.getProvider();
    }

    void setParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        this.signature.setParameter(spec);
    }

    // static initialization
    private static final String[] messages;

    static {
        // Unpack the length-prefixed chunks of both packed strings and undo
        // the XOR mask.
        String[] strings = new String[16];
        // Filled across two packed strings; 16 entries in all.
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Length of the first chunk of the first packed string; later lengths are read from the
        // char after each chunk.
        char chunkLength = '\u001c';
        int position = -1;
        // The seed is XORed with the cycling key to form each char's mask, for example seed 74
        // with key 19 at index 0 gives 89.
        int seed = 74;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 19;
                        break;
                    case 1:
                        key = 38;
                        break;
                    case 2:
                        key = 6;
                        break;
                    case 3:
                        key = 52;
                        break;
                    case 4:
                        key = 16;
                        break;
                    case 5:
                        key = 44;
                        break;
                    default:
                        key = 101;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // After the second packed string is used up, decoding stops; after the first, it
            // switches over.
            if (lastPart) {
                break;
            }
            // continue with the second packed string
            packed = "";
            packedLength = ""
                    .length();
            // The second string starts with its own first chunk length and seed 9, and position -1
            // so the increment lands on index 0.
            chunkLength = '\u0014';
            position = -1;
            seed = 9;
            lastPart = true;
        }
        messages = strings;
    }

    /**
     * Generic over the exception type, so both checked and runtime exceptions are returned
     * unchanged for rethrowing.
     */
    private static <E extends Exception> E passThrough(E exception) {
        return exception;
    }
}
