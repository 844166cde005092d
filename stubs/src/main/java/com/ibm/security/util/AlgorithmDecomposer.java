/*
 * Stand-in for the maker's algorithm decomposer (outside code): splits a composite algorithm
 * name such as "SHA256withRSA" or "AES/CBC/PKCS5Padding" into its parts.
 */
package com.ibm.security.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class AlgorithmDecomposer {

	public AlgorithmDecomposer() {
	}

	public Set<String> decompose(String algorithm) {
		Set<String> parts = new LinkedHashSet<>();
		if (algorithm == null) {
			return parts;
		}
		for (String transformation : algorithm.split("/")) {
			for (String part : transformation.split("(?i)with|and")) {
				if (!part.isEmpty()) {
					parts.add(part);
				}
			}
		}
		return parts;
	}
}
