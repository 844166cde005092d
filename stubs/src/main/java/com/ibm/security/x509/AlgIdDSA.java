/*
 * Stand-in for the maker's DSA algorithm identifier (outside code): the DSA OID with p, q and g.
 */
package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class AlgIdDSA extends AlgorithmId implements DSAParams {

	private final BigInteger p;
	private final BigInteger q;
	private final BigInteger g;

	public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
		super(new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa, new DSAParameter(p, q, g)));
		this.p = p;
		this.q = q;
		this.g = g;
	}

	public BigInteger getP() {
		return p;
	}

	public BigInteger getQ() {
		return q;
	}

	public BigInteger getG() {
		return g;
	}
}
