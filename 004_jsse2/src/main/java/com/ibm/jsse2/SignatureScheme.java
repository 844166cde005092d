/*
 * Defines a fixed set of signature schemes, each pairing a TLS id with a JCA signature algorithm
 * and the key algorithm it needs. forId looks a scheme up among the three constants. selectSigner
 * walks a caller-ordered list and returns the first scheme it can initialize a signer for with the
 * server's private key. getVerifier builds a scheme's verifier for a public key.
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
 * TLS signature schemes: id, name, signature algorithm and key algorithm.
 */
final class SignatureScheme {
    static final SignatureScheme ECDSA_SECP256R1_SHA256 = new SignatureScheme(0x0403, "ecdsa_secp256r1_sha256", "SHA256withECDSA", "EC");
    static final SignatureScheme ECDSA_SECP384R1_SHA384 = new SignatureScheme(0x0503, "ecdsa_secp384r1_sha384", "SHA384withECDSA", "EC");
    static final SignatureScheme RSA_PKCS1_SHA256 = new SignatureScheme(0x0401, "rsa_pkcs1_sha256", "SHA256withRSA", "RSA");
    /**
     * forId scans only this array, so a scheme must be listed here to be found by id.
     */
    private static final SignatureScheme[] ALL = { ECDSA_SECP256R1_SHA256, ECDSA_SECP384R1_SHA384, RSA_PKCS1_SHA256 };

    final int id;
    final String name;
    final String algorithm;
    final String keyAlgorithm;

    private SignatureScheme(int id, String name, String algorithm, String keyAlgorithm) {
        this.id = id;
        this.name = name;
        this.algorithm = algorithm;
        this.keyAlgorithm = keyAlgorithm;
    }

    /**
     * Returns null for any id outside the three constants, e.g. 0x0804.
     */
    static SignatureScheme forId(int id) {
        for (SignatureScheme scheme : ALL) {
            if (scheme.id == id) {
                return scheme;
            }
        }
        return null;
    }

    /** The size of a scheme id in a record. */
    static int sizeInRecord() {
        // Two bytes, since scheme ids are 16-bit values such as 0x0403.
        return 2;
    }

    /**
     * The first of the schemes that fits the key and the constraints, with a signer initialized with the key.
     */
    static Map.Entry<SignatureScheme, Signature> selectSigner(AlgorithmConstraints constraints,
            Collection<SignatureScheme> schemes, SignatureExtensions.SignatureKeyHolder keyHolder, ProtocolPhase protocol) {
        // The caller's iteration order is the preference order: the first usable scheme wins, and
        // later ones are never tried.
        for (SignatureScheme scheme : schemes) {
            // The key algorithm is compared case-insensitively, so an "EC" key skips
            // RSA_PKCS1_SHA256. The constraints are asked about the SIGNATURE primitive with no
            // parameters.
            if (!scheme.keyAlgorithm.equalsIgnoreCase(keyHolder.privateKey.getAlgorithm())
                    || !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), scheme.algorithm, null)) {
                continue;
            }
            // A missing algorithm or a rejected key only skips this scheme, logged when debugging
            // is on, and the loop moves to the next one.
            try {
                Signature signer = new Signature(scheme.algorithm);
                signer.initSign(keyHolder.privateKey);
                return new AbstractMap.SimpleImmutableEntry<>(scheme, signer);
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                    SSLLogger.fine("Cannot use signature scheme " + scheme.name, e);
                }
            }
        }
        // Null when no scheme fits, including for an empty collection, so callers must handle a
        // null result.
        return null;
    }

    /**
     * Each call builds a new verifier; exceptions from creating it or from initVerify propagate to
     * the caller.
     */
    Signature getVerifier(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        Signature verifier = new Signature(algorithm);
        verifier.initVerify(key);
        return verifier;
    }

    @Override
    public String toString() {
        return name;
    }
}
