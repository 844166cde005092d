/*
 * Stand-in for the maker's named-curve table (outside code): the platform's EC parameters
 * are looked up by curve name or OID.
 */
package com.ibm.security.ec;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

public class NamedCurve {

	/** The curve's parameters, or null for a curve the platform does not know. */
	public static ECParameterSpec getECParameterSpec(String nameOrOid) {
		try {
			AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
			parameters.init(new ECGenParameterSpec(nameOrOid));
			return parameters.getParameterSpec(ECParameterSpec.class);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
