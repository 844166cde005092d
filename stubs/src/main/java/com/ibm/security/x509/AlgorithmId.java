/*
 * Stand-in for the maker's algorithm identifier (outside code): an OID with optional
 * parameters, kept as its DER encoding and read as a Bouncy Castle AlgorithmIdentifier.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AlgorithmId implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Provider NAMES = new BouncyCastleProvider();

	private final byte[] encoded;

	public AlgorithmId(AlgorithmIdentifier identifier) {
		try {
			encoded = identifier.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public AlgorithmIdentifier toIdentifier() {
		return AlgorithmIdentifier.getInstance(encoded);
	}

	/**
	 * The key algorithm's standard name, as the platform's key factories know the OID;
	 * else as Bouncy Castle's do; else the OID.
	 */
	public String getName() {
		String oid = toIdentifier().getAlgorithm().getId();
		for (Provider provider : Security.getProviders()) {
			Provider.Service service = provider.getService("KeyFactory", oid);
			if (service != null) {
				return service.getAlgorithm();
			}
		}
		Provider.Service service = NAMES.getService("KeyFactory", oid);
		return service == null ? oid : service.getAlgorithm();
	}

	public AlgorithmParameters getAlgParameters() {
		AlgorithmIdentifier identifier = toIdentifier();
		if (identifier.getParameters() == null) {
			return null;
		}
		try {
			AlgorithmParameters parameters = AlgorithmParameters.getInstance(identifier.getAlgorithm().getId());
			parameters.init(identifier.getParameters().toASN1Primitive().getEncoded(ASN1Encoding.DER));
			return parameters;
		} catch (GeneralSecurityException | IOException e) {
			return null;
		}
	}
}
