/*
 * Trusts a client or server chain when PKIX path validation from a set of trust anchors succeeds;
 * the auth type is not consulted. Anchors come either from a key store's certificate entries, with
 * revocation checking turned off, or from caller-supplied builder parameters used as given. With
 * no anchors, getAcceptedIssuers returns an empty array and every check fails.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a peer's chain when a PKIX path validation from the trusted certificates succeeds.
 */
class KeyStoreTrustManager implements X509TrustManager {
    private final String validatorType;
    private final PKIXParameters parameters;

    KeyStoreTrustManager(String validatorType, KeyStore keyStore) throws KeyStoreException {
        this.validatorType = validatorType;
        Set<TrustAnchor> anchors = new HashSet<>();
        if (keyStore != null) {
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                // Only trusted certificate entries that hold an X.509 certificate become anchors;
                // key entries and their chains are ignored.
                if (keyStore.isCertificateEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate) {
                    anchors.add(new TrustAnchor((X509Certificate) keyStore.getCertificate(alias), null));
                }
            }
        }
        try {
            // PKIXParameters rejects an empty anchor set, so an empty or null store leaves
            // parameters null instead of throwing.
            parameters = anchors.isEmpty() ? null : new PKIXParameters(anchors);
        } catch (InvalidAlgorithmParameterException e) {
            // The exception is wrapped so that KeyStoreException is the constructor's only checked
            // exception.
            throw new KeyStoreException(e);
        }
        if (parameters != null) {
            // Revocation is turned off only for key-store anchors; builder parameters keep
            // whatever the caller set.
            parameters.setRevocationEnabled(false);
        }
    }

    KeyStoreTrustManager(String validatorType, PKIXBuilderParameters parameters) throws InvalidAlgorithmParameterException {
        this.validatorType = validatorType;
        this.parameters = parameters;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        validate(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        validate(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (parameters == null) {
            return new X509Certificate[0];
        }
        return parameters.getTrustAnchors().stream().map(TrustAnchor::getTrustedCert).toArray(X509Certificate[]::new);
    }

    private void validate(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            // An empty chain is reported as an unchecked caller error rather than as a
            // CertificateException.
            throw new IllegalArgumentException("The certificate chain is empty");
        }
        if (parameters == null) {
            throw new CertificateException("No trusted certificates (" + validatorType + " validator)");
        }
        try {
            // generateCertPath keeps list order, so the chain must run from the end entity toward
            // the anchor. Validator failures are rewrapped as CertificateException with the cause
            // kept.
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), parameters);
        } catch (GeneralSecurityException e) {
            throw new CertificateException("The certificate chain is not trusted: " + e.getMessage(), e);
        }
    }
}
