/*
 * Loads, once at construction, each private key entry with an X.509 end certificate from every
 * builder into one ordered map keyed "index.alias". Alias queries filter that map by key algorithm
 * and, optionally, by issuer. The choose methods take the first match in insertion order, and
 * chains and keys are fetched by the same composite alias. The socket and engine arguments play no
 * part in any choice.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * A key manager over the private key entries of one or more key store builders; an alias is
 * "index.alias", the index naming the builder.
 */
final class BuilderKeyManager extends X509ExtendedKeyManager {
    /**
     * A LinkedHashMap keeps builder order, then each store's alias enumeration order, and that
     * order decides what the choose methods return first.
     */
    private final Map<String, KeyStore.PrivateKeyEntry> entries = new LinkedHashMap<>();

    BuilderKeyManager(KeyStore.Builder builder) {
        this(Collections.singletonList(builder));
    }

    /**
     * With builders [a, b], alias "k" in b is stored as "1.k", so the same alias in both builders
     * gives two distinct keys, "0.k" and "1.k".
     */
    BuilderKeyManager(List<KeyStore.Builder> builders) {
        for (int index = 0; index < builders.size(); index++) {
            KeyStore.Builder builder = builders.get(index);
            try {
                KeyStore keyStore = builder.getKeyStore();
                for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                    String alias = aliases.nextElement();
                    if (!keyStore.isKeyEntry(alias)) {
                        continue;
                    }
                    KeyStore.Entry entry = keyStore.getEntry(alias, builder.getProtectionParameter(alias));
                    // Secret key entries and entries whose end certificate is not X.509 are
                    // dropped, so each stored entry has an X.509 end certificate.
                    if (entry instanceof KeyStore.PrivateKeyEntry
                            && ((KeyStore.PrivateKeyEntry) entry).getCertificate() instanceof X509Certificate) {
                        entries.put(index + "." + alias, (KeyStore.PrivateKeyEntry) entry);
                    }
                }
            } catch (Exception e) {
                // A failure for one builder, whether loading its store or reading an entry, ends
                // only that builder's loop. Entries it already added stay, and later builders
                // still load.
                if (SSLLogger.isOn && SSLLogger.isOn("keymanager")) {
                    SSLLogger.fine("Key store builder " + index + " left out", e);
                }
            }
        }
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return aliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return aliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        for (String keyType : keyTypes) {
            String[] aliases = aliases(keyType, issuers);
            // aliases returns null rather than an empty array when nothing matches, so a non-null
            // result has a first element. Key types are tried in the caller's order.
            if (aliases != null) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        String[] aliases = aliases(keyType, issuers);
        return aliases == null ? null : aliases[0];
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        return chooseClientAlias(keyTypes, issuers, null);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return chooseServerAlias(keyType, issuers, null);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        KeyStore.PrivateKeyEntry entry = alias == null ? null : entries.get(alias);
        if (entry == null) {
            return null;
        }
        Certificate[] chain = entry.getCertificateChain();
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        KeyStore.PrivateKeyEntry entry = alias == null ? null : entries.get(alias);
        return entry == null ? null : entry.getPrivateKey();
    }

    /** The aliases whose key has the type and, when issuers are given, whose chain has one of them as an issuer. */
    private String[] aliases(String keyType, Principal[] issuers) {
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, KeyStore.PrivateKeyEntry> entry : entries.entrySet()) {
            // A null key type matches nothing. Otherwise the key's algorithm must equal it
            // ignoring case, so "rsa" selects an RSA key.
            if (keyType == null || !keyType.equalsIgnoreCase(entry.getValue().getPrivateKey().getAlgorithm())) {
                continue;
            }
            if (issuers == null || issuers.length == 0 || issuedBy(entry.getValue().getCertificateChain(), issuers)) {
                found.add(entry.getKey());
            }
        }
        return found.isEmpty() ? null : found.toArray(new String[0]);
    }

    private static boolean issuedBy(Certificate[] chain, Principal[] issuers) {
        // Every certificate in the chain is tried, so a chain matches if any of its links was
        // issued by a wanted name.
        for (Certificate certificate : chain) {
            X500Principal issuer = ((X509Certificate) certificate).getIssuerX500Principal();
            for (Principal wanted : issuers) {
                // The wanted name is reparsed as an X500Principal so that both sides are compared
                // in the same RFC 2253 string form. A wanted name that cannot be parsed throws
                // IllegalArgumentException.
                if (issuer.getName().equals(new X500Principal(wanted.getName()).getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
