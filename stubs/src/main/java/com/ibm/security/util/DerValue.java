/*
 * Stand-in for the maker's DER value (outside code): one tag-length-value, parsed by Bouncy Castle.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue {

	public static final byte tag_Sequence = 0x30;

	private final ASN1Primitive value;

	public DerValue(byte tag, byte[] content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = content.length;
		if (length < 128) {
			out.write(length);
		} else {
			int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
			out.write(0x80 | count);
			for (int shift = (count - 1) * 8; shift >= 0; shift -= 8) {
				out.write(length >>> shift);
			}
		}
		out.write(content);
		value = ASN1Primitive.fromByteArray(out.toByteArray());
	}

	DerValue(ASN1Encodable value) {
		this.value = value.toASN1Primitive();
	}

	public byte[] toByteArray() throws IOException {
		return value.getEncoded(ASN1Encoding.DER);
	}

	public BigInteger getBigInteger() throws IOException {
		return getInteger();
	}

	public BigInteger getInteger() throws IOException {
		if (!(value instanceof ASN1Integer)) {
			throw new IOException("DER value is not an INTEGER");
		}
		return ((ASN1Integer) value).getValue();
	}
}
