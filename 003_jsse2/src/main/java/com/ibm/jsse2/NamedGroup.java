/*
 * Despite its name, this class wraps a SignatureScheme and copies its id and name. Equality and
 * hashing use the id alone, so two instances that fromId builds for the same id are equal. select
 * walks a caller's collection in order and returns the first scheme whose key algorithm and
 * constraints fit, together with a signer already initialized. newSignature builds a verifier for
 * a peer's key.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

/**
 * A signature scheme of the handshake (see SignatureScheme), with the signatures of this part.
 */
final class NamedGroup {
    private final SignatureScheme scheme;
    final int id;
    final String name;

    private NamedGroup(SignatureScheme scheme) {
        this.scheme = scheme;
        this.id = scheme.id;
        this.name = scheme.name;
    }

    /**
     * Returns null for an unknown id and a new wrapper on each call.
     */
    static NamedGroup fromId(int id) {
        SignatureScheme scheme = SignatureScheme.forId(id);
        return scheme == null ? null : new NamedGroup(scheme);
    }

    /** The size of a scheme id in a record. */
    static int signatureLength() {
        return SignatureScheme.sizeInRecord();
    }

    /**
     * The first of the schemes that fits the key and the constraints, with a signer initialized with the key.
     */
    static Map.Entry<NamedGroup, TlsSignature> select(AlgorithmConstraints constraints, Collection<NamedGroup> schemes,
            X509Authentication.KeyMaterial keyMaterial, ProtocolVersion protocol) {
        // Collection order is preference order, because the first fitting scheme wins.
        for (NamedGroup group : schemes) {
            // The key algorithm is compared case-insensitively with the private key's own, and the
            // constraints are asked about the SIGNATURE primitive with no parameters.
            if (!group.scheme.keyAlgorithm.equalsIgnoreCase(keyMaterial.privateKey.getAlgorithm())
                    || !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), group.scheme.algorithm, null)) {
                continue;
            }
            // A scheme whose signer cannot be created or initialized with the key is skipped
            // rather than ending the search.
            try {
                TlsSignature signer = new TlsSignature(group.scheme.algorithm);
                signer.initSign(keyMaterial.privateKey);
                return new AbstractMap.SimpleImmutableEntry<>(group, signer);
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                continue;
            }
        }
        // Also null for an empty collection.
        return null;
    }

    /**
     * Unlike select, a failure here propagates to the caller.
     */
    TlsSignature newSignature(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        TlsSignature verifier = new TlsSignature(scheme.algorithm);
        verifier.initVerify(key);
        return verifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamedGroup && ((NamedGroup) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
