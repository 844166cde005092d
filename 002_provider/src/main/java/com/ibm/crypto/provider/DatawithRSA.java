/*
 * Produces and checks raw RSA signatures over caller-supplied data, with no hashing. Bytes passed
 * to update are buffered. At sign or verify time, at most the first 36 of them (MD2_Size plus
 * SHA_Size) get block-type-1 padding and go through RSACore. An init call chooses the key and
 * resets the buffer. Sign and verify both clear the buffer afterwards, so each signature covers
 * only data added since the last init, sign or verify.
 */
package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;

public final class DatawithRSA extends SignatureSpi {

    public DatawithRSA() { }

    /**
     * Parameters are not supported: setting one does nothing, and every lookup returns null.
     */
    protected void engineSetParameter(String param, Object value) {
    }

    protected Object engineGetParameter(String param) {
	return null;
    }

    protected void engineInitSign(PrivateKey privateKey)
	throws InvalidKeyException {

	// RSAKeyFactory.toRSAKey converts the given key into this provider's RSA type. Clearing
	// publicKey leaves the object able to sign only.
	java.security.interfaces.RSAPrivateKey rsaPrivateKey =
		(java.security.interfaces.RSAPrivateKey) RSAKeyFactory.toRSAKey(privateKey); 
	this.privateKey = rsaPrivateKey;
	publicKey = null;
	initPadding(rsaPrivateKey);
    }

    protected void engineInitVerify(PublicKey publicKey)
	throws InvalidKeyException {

	java.security.interfaces.RSAPublicKey rsaPublicKey =
		(java.security.interfaces.RSAPublicKey) RSAKeyFactory.toRSAKey(publicKey);
	this.privateKey = null;
	this.publicKey = rsaPublicKey;
	initPadding(rsaPublicKey);
    }

    private void initPadding(RSAKey key)
	throws InvalidKeyException {

	bufferedLength = 0;
	int bits = RSACore.getByteLength(key);
	try {
	    padding = RSAPadding.getInstance(RSAPadding.PAD_BLOCKTYPE_1, bits);
	} catch (InvalidAlgorithmParameterException iape) {
	    throw new InvalidKeyException(iape.getMessage());
	}
    }

    protected void engineUpdate(byte b) {
	// Grows the buffer when the next byte would fill it: with 256 slots and 255 bytes buffered, a
	// 511-byte array is made before the byte is stored.
	if (buffer.length <= bufferedLength + 1) {
	    byte[] t = new byte[bufferedLength + SIZE];

	    System.arraycopy(buffer, 0, t, 0, bufferedLength);
	    buffer = t;
	}
	buffer[bufferedLength]= b;
	bufferedLength++;
    }

    protected void engineUpdate(byte[] in, int off, int len) {
	// For example, 250 bytes buffered in 256 slots plus len 10 gives 256 <= 260, so the buffer
	// grows to 516 bytes.
	if (buffer.length <= bufferedLength + len) {
	    byte[] t = new byte[bufferedLength + len + SIZE];

	    System.arraycopy(buffer, 0, t, 0, bufferedLength);
	    buffer = t;
	}
	System.arraycopy(in, off, buffer, bufferedLength, len);
	bufferedLength += len;
    }

    protected byte[] engineSign() throws SignatureException {
	byte[] data = null;
	int S_Size = MD2_Size + SHA_Size;
	// Input longer than 36 bytes is cut to its first 36; shorter input, even empty, is signed as
	// is.
	if (bufferedLength >= S_Size) {
	    data = new byte[S_Size];
	    System.arraycopy(buffer, 0, data, 0, S_Size);
	} else {
	    data = new byte[bufferedLength];
	    System.arraycopy(buffer, 0, data, 0, bufferedLength);
	}
	bufferedLength = 0;
	try {
	    return RSACore.rsa(padding.pad(data), privateKey);
	} catch (GeneralSecurityException ee) {
	    throw new SignatureException(strings, ee);
	}
    }

    protected boolean engineVerify(byte[] sigBytes)
	throws SignatureException {

	byte[] digest = null;
	int S_Size = MD2_Size + SHA_Size;
	if (bufferedLength >= S_Size) {
	    digest = new byte[S_Size];
	    System.arraycopy(buffer, 0, digest, 0, S_Size);
	} else if (bufferedLength == 0) {
	    return false;
	} else {
	    digest = new byte[bufferedLength];
	    System.arraycopy(buffer, 0, digest, 0, bufferedLength);
	}
	bufferedLength = 0;
	try {
	    // Recovers the padded block with the public key. A padding mismatch yields false rather
	    // than an exception.
	    byte[] encrypted = RSACore.rsa(sigBytes, publicKey);
	    byte[] decrypted = padding.unpad(encrypted);
	    // Compares in constant time against the same truncated data that signing would have used.
	    return java.security.MessageDigest.isEqual(digest,decrypted);
	} catch (BadPaddingException bpe) {
	    return false;
	}
    }


    private RSAPadding        padding;
    private java.security.interfaces.RSAPrivateKey     privateKey;
    private java.security.interfaces.RSAPublicKey      publicKey;

    private final static int SIZE = 256 ;
    private final static int MD2_Size = 16 ;
    private final static int SHA_Size = 20 ;
    private int bufferedLength = 0;
    private byte[] buffer = new byte[SIZE];

    private static final String strings;
    static {
	// stored XOR-masked with a repeating five-value key
	char[] charArray = "".toCharArray();
	int[] mask = { 41, 92, 48, 34, 50 };
	for (int i = 0, length = charArray.length; i < length; i++) {
	    charArray[i] ^= mask[i % 5];
	}
	strings = new String(charArray).intern();
     }
}
