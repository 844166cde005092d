/*
 * Wraps a java.security.Signature so that TLS handshake data can be signed and verified in two
 * modes. In plain mode each update goes straight to the signature. In combined mode, chosen by one
 * algorithm name at construction, data goes into an MD5 and a SHA-1 digest instead. Their 36-byte
 * concatenation is fed to the signature only at sign or verify time. A digestsReady flag records
 * whether the digests hold no pending data, so the init methods reset them only when needed.
 * Callers must run one of the init methods before update, then finish with sign or verify.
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

class TlsSignature {
    private Signature signature;
    private MessageDigest md5;
    private MessageDigest sha1;
    /**
     * True while md5 and sha1 hold no pending data: after construction, after resetDigests and
     * after digest(). Each update in combined mode sets it false.
     */
    private boolean digestsReady;
    /**
     * True only when the constructor matched the combined algorithm name. It selects digest
     * buffering in update, sign and verify.
     */
    boolean combined = false;

    TlsSignature(String algorithm) throws NoSuchAlgorithmException {

        this.signature = ECUtil.newSignature(algorithm);
        // Only this one algorithm name turns on combined mode; every other name leaves md5 and
        // sha1 null unless setDigests supplies them.
        if (algorithm.equals(messages[9])) {
            this.combined = true;
            this.md5 = ECUtil.newMD5();
            this.sha1 = ECUtil.newSHA1();
            this.digestsReady = true;
        }
    }

    /**
     * Replaces both digests without touching digestsReady, so the state of the supplied digests is
     * taken as it is.
     */
    void setDigests(MessageDigest md5, MessageDigest sha1) {

        this.md5 = md5;
        this.sha1 = sha1;
    }

    private void resetDigests() {

        // Skips the reset when the digests are already fresh, which avoids needless reset calls on
        // repeated init.
        if (!this.digestsReady) {
            this.md5.reset();
            this.sha1.reset();
            this.digestsReady = true;
        }
    }

    void initVerify(PublicKey key) throws InvalidKeyException {

        // Resetting here drops data fed in a previous, unfinished sign or verify before the new
        // key takes effect.
        if (this.combined) {
            resetDigests();
        }
        this.signature.initVerify(key);
        // The cheap static isOn check comes first, so the string is built only when logging is
        // enabled.
        if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
            SSLLogger.finest(
                    messages[8] + key.getAlgorithm() +
                    messages[1] + this.signature.getProvider());
        }
    }

    void initVerifyWithParams(PublicKey key, AlgorithmParameterSpec params)
            throws ProviderException, InvalidAlgorithmParameterException,
            InvalidKeyException {

        if (this.combined) {
            resetDigests();
        }
        // Goes through SharedSecrets because the public Signature API has no initVerify that takes
        // both a key and parameters.
        SharedSecrets.getJavaSecuritySignatureAccess().initVerify(this.signature, key, params);
    }

    void initSign(PrivateKey key) throws InvalidKeyException {

        // Rejects a null key before the digests or signature are touched, so a failed call leaves
        // this object's state as it was.
        if (key == null) {
            throw new InvalidKeyException(messages[5]);
        }
        if (this.combined) {
            resetDigests();
        }
        try {
            this.signature.initSign(key);
            if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
                SSLLogger.finest(
                        messages[8] + key.getAlgorithm() +
                        messages[12] + this.signature.getProvider());
            }
        } catch (ProviderException e) {
            // Wraps the provider error with the algorithm and provider name, keeping the original
            // as the cause.
            throw new ProviderException(
                    messages[15] + this.signature.getAlgorithm() +
                            messages[11]  +
                            this.signature.getProvider().getName() +
                            messages[7], e);
        }
    }

    void initSignWithRandom(PrivateKey key, SecureRandom random)
            throws InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException(messages[10]);
        }
        if (this.combined) {
            resetDigests();
        }
        try {
            // Same as initSign but passes the caller's SecureRandom to the signature engine.
            this.signature.initSign(key, random);
            if (SSLLogger.isOn && SSLLogger.isOn(messages[2])) {
                SSLLogger.finest(
                        messages[0] + key.getAlgorithm() +
                        messages[14] + this.signature.getProvider());
            }
        } catch (ProviderException e) {
            throw new ProviderException(
                    messages[13] + this.signature.getAlgorithm() +
                            messages[3]  +
                            this.signature.getProvider().getName() +
                            messages[4], e);
        }
    }

    void initSignWithParams(PrivateKey key, AlgorithmParameterSpec params,
            SecureRandom random)
            throws ProviderException, InvalidAlgorithmParameterException,
            InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException(messages[5]);
        }
        if (this.combined) {
            resetDigests();
        }
        SharedSecrets.getJavaSecuritySignatureAccess().initSign(this.signature, key, params, random);
    }

    void update(byte b) throws SignatureException {

        // In combined mode the signature sees nothing until sign or verify. Clearing digestsReady
        // makes the next init reset the buffered data.
        if (this.combined) {
            this.digestsReady = false;
            this.md5.update(b);
            this.sha1.update(b);
        } else {
            this.signature.update(b);
        }
    }

    void update(byte[] b) throws SignatureException {

        // Delegates with offset 0 and the full length; a null array raises NullPointerException.
        update(b, 0, b.length);
    }

    void update(byte[] data, int off, int len) throws SignatureException {

        if (this.combined) {
            this.digestsReady = false;
            this.md5.update(data, off, len);
            this.sha1.update(data, off, len);
        } else {
            this.signature.update(data, off, len);
        }
    }

    private byte[] digest() throws DigestException {

        if (this.combined) {
            // 16 bytes of MD5 followed by 20 bytes of SHA-1, 36 bytes in all. digest(buf, off,
            // len) also resets each digest, which is why digestsReady becomes true.
            byte[] bb = new byte[16 + 20];
            this.md5.digest(bb, 0, 16);
            this.sha1.digest(bb, 16, 20);
            this.digestsReady = true;
            return bb;
        }
        // Plain mode keeps no digests, so there is nothing to return.
        return null;
    }

    byte[] sign() throws SignatureException {

        if (this.combined) {
            try {
                byte[] bb = digest();
                // The 36-byte digest becomes the only data the signature signs in combined mode.
                this.signature.update(bb);
            } catch (GeneralSecurityException e) {
                // DigestException is a GeneralSecurityException; it is wrapped so that sign throws
                // only SignatureException.
                throw (SignatureException) new SignatureException().initCause(e);
            }
        }
        return this.signature.sign();
    }

    boolean verify(byte[] signature) throws SignatureException {

        if (this.combined) {
            try {
                // Mirrors sign: the verifier checks the signature against the same 36-byte MD5 and
                // SHA-1 value.
                byte[] bb = digest();
                this.signature.update(bb);
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException().initCause(e);
            }
        }
        return this.signature.verify(signature, 0, signature.length);
    }

    boolean verify(byte[] signature, int offset, int length)
            throws SignatureException {

        if (this.combined) {
            // Combined mode copies the slice and uses the one-argument verify so the digests are
            // fed first; offset 2 and length 4 copy indices 2 to 5.
            return verify(Arrays.copyOfRange(signature, offset, offset + length));
        }
        return this.signature.verify(signature, offset, length);
    }

    Signature getSignature() {

        // Returns the wrapped engine itself, so calls made on it bypass the combined-mode
        // buffering.
        return this.signature;
    }

    Provider getProvider() {

        return this.signature.getProvider();
    }

    void setParameter(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {

        // Passed straight to the engine; combined mode has no effect on parameters.
        this.signature.setParameter(params);
    }

    /**
     * Log, exception and algorithm texts; index 9 is the algorithm name that turns on combined
     * mode.
     */
    private static final String messages[];

    static {
        // Unpacks the encoded message table from two packed parts with different masks:
        // length-prefixed chunks, each XOR-masked.
        String[] decoded = new String[16];
        int count = 0;
        String[] packedParts = { "", "" };
        int[] seeds = { 71, 73 };
        int[] masks = { 31, 82, 102, 105, 117, 76, 114 };
        for (int part = 0; part < packedParts.length; part++) {
            String packed = packedParts[part];
            int seed = seeds[part];
            int chunkLength = '\u001d';
            int pos = 0;
            while (true) {
                char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                int index = 0;
                do {
                    chars[index] = (char) (chars[index] ^ (seed ^ masks[index % 7]));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= packed.length()) {
                    break;
                }
                chunkLength = packed.charAt(pos);
                pos++;
            }
        }
        messages = decoded;
    }
}
