/*
 * Checks that an installed TlsProvider offers KeyManagerFactory and TrustManagerFactory services
 * under both the X509 and PKIX names. It also checks that each service's class loads and extends
 * the matching JSSE SPI, and that no other services are registered.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Provider;
import java.security.Security;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.TrustManagerFactorySpi;
import org.junit.jupiter.api.Test;

class TlsProviderTest {
    /** The start registers the four factories under classes that exist, without initializing them. */
    @Test
    void registersTheKeyAndTrustManagerFactories() throws Exception {
        // If a provider of this name is already installed, addProvider leaves it in place and
        // returns -1, so the lookup below sees the earlier instance.
        Security.addProvider(new TlsProvider());
        Provider provider = Security.getProvider("TlsProvider");
        String[][] services = { { "KeyManagerFactory", "X509" }, { "KeyManagerFactory", "PKIX" },
                { "TrustManagerFactory", "PKIX" }, { "TrustManagerFactory", "X509" } };
        for (String[] service : services) {
            Provider.Service registered = provider.getService(service[0], service[1]);
            assertNotNull(registered, service[0] + "." + service[1]);
            // Passing false loads the class without running its static initializers.
            Class<?> spi = Class.forName(registered.getClassName(), false, getClass().getClassLoader());
            Class<?> expected = service[0].equals("KeyManagerFactory") ? KeyManagerFactorySpi.class : TrustManagerFactorySpi.class;
            assertTrue(expected.isAssignableFrom(spi), registered.getClassName());
        }
        // Exactly four services means nothing is registered beyond the pairs checked above.
        assertEquals(4, provider.getServices().size());
    }
}
