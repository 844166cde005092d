/*
 * Stand-in for the maker's PKCS#8 private key (outside code): algorithm identifier and key
 * octets, encoded and parsed by Bouncy Castle. Subclasses read the key octets in parseKeyBits.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

import com.ibm.security.x509.AlgorithmId;

public class PrivateKeyInfo implements PrivateKey {

	private static final long serialVersionUID = 1L;

	protected AlgorithmId algid;
	protected byte[] key;
	private byte[] encoded;

	protected PrivateKeyInfo() {
	}

	public PrivateKeyInfo(byte[] encoded) throws IOException {
		decode(encoded);
	}

	public void decode(byte[] bytes) throws IOException {
		org.bouncycastle.asn1.pkcs.PrivateKeyInfo info;
		try {
			info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(bytes);
		} catch (IllegalArgumentException e) {
			throw new IOException("not a PKCS#8 private key", e);
		}
		algid = new AlgorithmId(info.getPrivateKeyAlgorithm());
		key = info.getPrivateKey().getOctets();
		encoded = bytes.clone();
		parseKeyBits();
	}

	public void encode() throws IOException {
		encoded = new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(algid.toIdentifier(), ASN1Primitive.fromByteArray(key))
				.getEncoded(ASN1Encoding.DER);
	}

	protected void parseKeyBits() throws IOException {
	}

	public String getAlgorithm() {
		return algid.getName();
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		return encoded == null ? null : encoded.clone();
	}

	/** Keys are equal when their encodings are. */
	public boolean equals(Object other) {
		return other instanceof Key && Arrays.equals(encoded, ((Key) other).getEncoded());
	}

	public int hashCode() {
		return Arrays.hashCode(encoded);
	}
}
