/*
 * Registers four factory services under JCA "type.algorithm" keys. Both X509 and PKIX are mapped
 * for key managers and for trust managers, each to an implementation class name.
 */
package com.ibm.jsse2;

import java.security.Provider;

/**
 * The TLS provider's start: it registers the key manager and trust manager factories.
 */
public final class TlsProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public TlsProvider() {
        super("TlsProvider", "1.0", "Key and trust manager factories for TLS");
        // Class names rather than instances are stored, so the framework creates a factory only
        // when one is requested.
        put("KeyManagerFactory.X509", BaseKeyManagerFactory.KeyStoreKeyManagerFactory.class.getName());
        put("KeyManagerFactory.PKIX", BaseKeyManagerFactory.KeyStoreBuilderKeyManagerFactory.class.getName());
        put("TrustManagerFactory.PKIX", BaseTrustManagerFactory.PkixTrustManagerFactory.class.getName());
        put("TrustManagerFactory.X509", BaseTrustManagerFactory.SimpleTrustManagerFactory.class.getName());
    }
}
