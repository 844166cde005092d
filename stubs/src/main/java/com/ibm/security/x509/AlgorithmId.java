/*
 * Stand-in for the maker's algorithm identifier (outside code): an OID with optional
 * parameters, held as a Bouncy Castle AlgorithmIdentifier.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Provider;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AlgorithmId {

	private static final Provider NAMES = new BouncyCastleProvider();

	private final AlgorithmIdentifier identifier;

	public AlgorithmId(AlgorithmIdentifier identifier) {
		this.identifier = identifier;
	}

	public AlgorithmIdentifier toIdentifier() {
		return identifier;
	}

	/** The key algorithm's standard name, as Bouncy Castle's key factories know the OID; else the OID. */
	public String getName() {
		String oid = identifier.getAlgorithm().getId();
		Provider.Service service = NAMES.getService("KeyFactory", oid);
		return service == null ? oid : service.getAlgorithm();
	}

	public AlgorithmParameters getAlgParameters() {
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
