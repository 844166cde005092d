/*
 * Stand-in for the maker's DER reader (outside code): reads values one after another with Bouncy Castle.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class DerInputStream {

	private final ByteArrayInputStream data;
	private final ASN1InputStream in;
	private final byte[] bytes;
	private final int end;
	private final boolean allowBER;

	public DerInputStream(byte[] bytes) throws IOException {
		this(bytes, 0, bytes.length, true);
	}

	public DerInputStream(byte[] bytes, int offset, int length, boolean allowBER) {
		data = new ByteArrayInputStream(bytes, offset, length);
		in = new ASN1InputStream(data, length);
		this.bytes = bytes;
		this.end = offset + length;
		this.allowBER = allowBER;
	}

	public BigInteger getInteger() throws IOException {
		return new DerValue(next()).getInteger();
	}

	public DerValue[] getSequence(int expectedSize) throws IOException {
		ASN1Primitive next = next();
		if (!(next instanceof ASN1Sequence)) {
			throw new IOException("DER value is not a SEQUENCE");
		}
		ASN1Encodable[] elements = ((ASN1Sequence) next).toArray();
		DerValue[] values = new DerValue[elements.length];
		for (int i = 0; i < elements.length; i++) {
			values[i] = new DerValue(elements[i]);
		}
		return values;
	}

	public int available() {
		return data.available();
	}

	private ASN1Primitive next() throws IOException {
		int start = end - data.available();
		ASN1Primitive next = in.readObject();
		if (next == null) {
			throw new IOException("no more DER data");
		}
		if (!allowBER) {
			byte[] der = next.getEncoded(ASN1Encoding.DER);
			if (!Arrays.equals(der, 0, der.length, bytes, start, end - data.available())) {
				throw new IOException("not DER: an indefinite or non-minimal length, or another BER form");
			}
		}
		return next;
	}
}
