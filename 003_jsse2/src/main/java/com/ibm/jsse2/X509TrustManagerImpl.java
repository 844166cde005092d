package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.PKIXBuilderParameters;

/**
 * Trusts a peer's chain when a PKIX path validation from the trusted certificates succeeds.
 */
final class X509TrustManagerImpl extends KeyStoreTrustManager {
    X509TrustManagerImpl(String validatorType, KeyStore keyStore) throws KeyStoreException {
        super(validatorType, keyStore);
    }

    /**
     * Anchors and checks come from the given PKIX parameters, not from a key store's certificates.
     */
    X509TrustManagerImpl(String validatorType, PKIXBuilderParameters parameters) throws InvalidAlgorithmParameterException {
        super(validatorType, parameters);
    }
}
