/*
 * Stand-in for the maker's DER encoder (outside code); the encoding is done by Bouncy Castle.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;

public class DerOutputStream extends ByteArrayOutputStream {

	public DerOutputStream() {
		super();
	}

	public DerOutputStream(int size) {
		super(size);
	}

	public void putInteger(BigInteger value) throws IOException {
		put(new ASN1Integer(value));
	}

	public void putOctetString(byte[] octets) throws IOException {
		put(new DEROctetString(octets));
	}

	public void putPrintableString(String text) throws IOException {
		put(new DERPrintableString(text));
	}

	private void put(ASN1Encodable value) throws IOException {
		write(value.toASN1Primitive().getEncoded(ASN1Encoding.DER));
	}
}
