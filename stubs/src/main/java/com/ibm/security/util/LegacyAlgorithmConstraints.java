/*
 * Stand-in for the maker's legacy algorithm constraints (outside code): the algorithms listed,
 * comma-separated, in the named security property are not permitted.
 */
package com.ibm.security.util;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LegacyAlgorithmConstraints implements AlgorithmConstraints {

	private final Set<String> legacy = new HashSet<>();
	private final AlgorithmDecomposer decomposer;

	public LegacyAlgorithmConstraints(String propertyName, AlgorithmDecomposer decomposer) {
		this.decomposer = decomposer;
		String value = Security.getProperty(propertyName);
		if (value != null) {
			for (String algorithm : value.split(",")) {
				if (!algorithm.trim().isEmpty()) {
					legacy.add(algorithm.trim().toUpperCase(Locale.ENGLISH));
				}
			}
		}
	}

	@Override
	public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
		if (legacy.contains(algorithm.toUpperCase(Locale.ENGLISH))) {
			return false;
		}
		for (String part : decomposer.decompose(algorithm)) {
			if (legacy.contains(part.toUpperCase(Locale.ENGLISH))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
		return true;
	}

	@Override
	public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
		return permits(primitives, algorithm, parameters);
	}
}
