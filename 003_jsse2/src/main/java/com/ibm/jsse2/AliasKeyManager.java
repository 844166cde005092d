/*
 * Implements an X.509 key manager that picks a certificate alias for TLS client or server
 * authentication from the private-key entries of a key store. The constructor copies each usable
 * key and its certificate chain into an alias-keyed map once; every later query reads that map.
 * Each alias chooser and alias lister funnels into findMatchingAliases, which filters entries by
 * key type, signing key type, compliance mode, signature constraints, named curve and requested
 * issuers. The constraints it applies come from the socket's or engine's handshake session when
 * one is available. The static block fills a string table used for debug labels and algorithm
 * names.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.CertificateCompliance;

final class AliasKeyManager extends X509ExtendedKeyManager {

    /**
     * Filled once by the static block and read only at fixed indexes, mostly as debug-log text and
     * as algorithm names for constraint checks.
     */
    private static final String[] strings;

    /**
     * Passed to AlgorithmConstraints.permits so each check asks only whether an algorithm may be
     * used for signatures.
     */
    private static final Set<CryptoPrimitive> signaturePrimitives;
    /**
     * Shared zero-length array, used as the toArray type template and as the "no aliases"
     * fallback.
     */
    private static final String[] emptyAliases;

    /**
     * Written only by the constructor. HashMap iteration order is unspecified, so the "first"
     * alias a chooser returns follows hash order, not key store order.
     */
    private Map<String, KeyEntry> entries = new HashMap();

    static {
        {
            // Two packed blocks; each chunk is prefixed by its length and XOR-encoded.
            String[] decoded = new String[17];
            // Index of the next free slot in the 17-entry table. Later code reads indexes up to
            // 16.
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            // The first chunk has no length prefix, so its length is fixed here. Every later chunk
            // takes its length from the character just before it.
            int chunkLength = 63;
            // Starts at -1 because each pass pre-increments it to step over a length prefix. On
            // the first pass -1 becomes 0, so the first 63 characters are read; then start becomes
            // 63, the length is read at 63, and the next chunk starts at 64.
            int start = -1;
            // Part of the XOR mask. The second block uses a different base, and that base also
            // tells the loop it is on its last block.
            int base = 59;
            while (true) {
                start++;
                char[] d = packed.substring(start, start + chunkLength).toCharArray();
                int offset = 0;
                do {
                    int key;
                    // The mask cycles through seven values by position within the chunk, so
                    // positions 0 and 7 share a mask. XOR undoes itself, so applying the same mask
                    // restores each character.
                    switch (offset % 7) {
                        case 0: key = 0x4b; break;
                        case 1: key = 0x30; break;
                        case 2: key = 0x31; break;
                        case 3: key = 0x3e; break;
                        case 4: key = 0x4b; break;
                        case 5: key = 0x34; break;
                        default: key = 0x4f; break;
                    }
                    d[offset] = (char) (d[offset] ^ (base ^ key));
                    offset++;
                } while (offset < d.length);
                // Interning makes table entries share identity with equal string literals
                // elsewhere.
                decoded[count++] = new String(d).intern();
                start += chunkLength;
                // More characters remain in the current block, so the character at start is the
                // length of the next chunk.
                if (start < packedLength) {
                    chunkLength = packed.charAt(start);
                    continue;
                }
                if (base == 103) {
                    break;
                }
                // Switches to the second packed block. It restarts from -1 and has its own
                // first-chunk length and base.
                packed = "";
                packedLength = packed.length();
                chunkLength = 4;
                start = -1;
                base = 103;
            }
            strings = decoded;
        }
        signaturePrimitives = Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));

        emptyAliases = new String[0];
    }
    /**
     * Constructor for AliasKeyManager. Loads every private key entry of the key store
     * together with its X.509 certificate chain.
     */
    AliasKeyManager(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        // A null key store yields a manager with no entries, so every lookup then returns null.
        if (ks == null) {
            return;
        }
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();

            // only consider private keys, so skip if trustedCertificate
            if (!ks.isKeyEntry(alias)) {
                continue;
            }
            // A password that cannot recover a key makes getKey throw. The exception leaves the
            // constructor, so no manager is built.
            Key key = ks.getKey(alias, password);
            if (!(key instanceof PrivateKey)) {
                continue;
            }
            Certificate[] certs = ks.getCertificateChain(alias);
            // check if there is any certificate chain associated with the alias
            if (certs == null || certs.length == 0) {
                continue;
            }
            if (!(certs[0] instanceof X509Certificate)) {
                // unsupported certificate format, ignore to next certificate
                continue;
            }

            // Copy the chain into an X509Certificate array if it is not one already
            if (!(certs instanceof X509Certificate[])) {
                // System.arraycopy checks each stored element. Only the first element was tested
                // above, so a later element that is not an X509Certificate would raise
                // ArrayStoreException here.
                X509Certificate[] x509 = new X509Certificate[certs.length];
                System.arraycopy(certs, 0, x509, 0, certs.length);
                certs = x509;
            }
            KeyEntry entry = new KeyEntry((PrivateKey)key, (X509Certificate[])certs);
            entries.put(alias, entry);
            // The static flag is tested first so the common case, logging off, costs no method
            // call.
            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.fine(strings[13] + alias , (Object[])certs);
            }
        }
    }

    // Method descriptions inherited from javax.net.ssl.X509KeyManager
    @Override
    public X509Certificate[] getCertificateChain(String keyAlias) {
        if (keyAlias == null) {
            return null;
        }
        KeyEntry entry = entries.get(keyAlias);
        // Returns a copy so callers cannot reorder or replace certificates in the stored chain.
        // The private key at 159 is returned as stored.
        return (entry == null) ? null : entry.certificateChain.clone();
    }

    @Override
    public PrivateKey getPrivateKey(String keyAlias) {
        if (keyAlias == null) {
            return null;
        }
        KeyEntry entry = entries.get(keyAlias);
        return (entry == null) ? null : entry.privateKey;
    }

    // Method descriptions inherited from javax.net.ssl.X509ExtendedKeyManager
    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        if (keyTypes == null) {
            return null;
        }
        // Key types are tried in the caller's preference order. The first type with any match
        // wins, and its first alias in map order is returned.
        for (int i = 0; i < keyTypes.length; i++) {
            String[] aliases = findAliases(keyTypes[i], issuers, getSocketConstraints(socket),
                    getSocketMode(socket));
            if (aliases != null && aliases.length > 0) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        if (keyTypes == null) {
            return null;
        }
        for (int i = 0; i < keyTypes.length; i++) {
            String[] aliases = findAliases(keyTypes[i], issuers, getEngineConstraints(engine),
                    getEngineMode(engine));
            if (aliases != null && aliases.length > 0) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        if (keyType == null) {
            return null;
        }
        String[] aliases = null;
        // An empty or null issuer list reaches findMatchingAliases as "no issuer filter", so any
        // alias passing the other checks qualifies.
        if (issuers != null && issuers.length != 0) {
            aliases = findMatchingAliases(keyType, issuers, getSocketConstraints(socket),
                                getSocketMode(socket), ServerNames.getRequestedServerNames(socket),strings[11] );
        }
        else {
            aliases = findMatchingAliases(keyType, issuers, getSocketConstraints(socket),
                    getSocketMode(socket), ServerNames.getRequestedServerNames(socket),strings[11] );
            if (aliases == null) {
                aliases = emptyAliases;
            }
        }
        return ((aliases != null && aliases.length > 0)? aliases[0] : null);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        if (keyType == null) {
            return null;
        }
        String[] aliases = null;
        if (issuers != null && issuers.length != 0) {
            aliases = findMatchingAliases(keyType, issuers, getEngineConstraints(engine),
                    getEngineMode(engine), ServerNames.getRequestedServerNames(engine),strings[11]);
        }
        else {
            aliases = findMatchingAliases(keyType, issuers, getEngineConstraints(engine),
                    getEngineMode(engine), ServerNames.getRequestedServerNames(engine),strings[3]);
            if (aliases == null) {
                aliases = emptyAliases;
            }
        }
        return ((aliases != null && aliases.length > 0) ? aliases[0] : null);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // Null constraints mean the signature-algorithm and named-curve permit checks reject
        // nothing. Compliance-mode checks still run and receive the null constraints.
        return findAliases(keyType, issuers, null, -1);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return findAliases(keyType, issuers, null, -1);
    }

    /**
     * This will find aliases from the keystore that match the keyType and
     * issuers. If null or an empty array is passed in for Principals, then
     * no check is done against the issuers. If null is passed in for keyType,
     * then null is returned.
     *
     * @param keyType
     *            type of key
     * @param issuers
     *            list of acceptable CA issuer subject names, or null if it does
     *            not matter which issuers are used.
     * @param algConstraints
     *            The algorithm constraints
     * @param mode
     *            mode value; not used by the lookup
     */
    private String[] findAliases(String keyType, Principal[] issuers, AlgorithmConstraints algConstraints, int mode) {
        return findMatchingAliases(keyType, issuers, algConstraints, mode, null, null);
    }

    private String[] findMatchingAliases(String keyType, Principal[] issuers,
            AlgorithmConstraints algConstraints, int mode,
            List<SNIServerName>requestedServerNames,
            String chosenKeyType) {
        if (keyType == null) {
            return null;
        }
        // A null issuer list becomes an empty one, which later turns off issuer matching.
        if (issuers == null) {
            issuers = new X500Principal[0];
        }
        // Issuer names that cannot be parsed as X.500 are dropped. If every name is dropped, the
        // array is empty and no issuer filtering happens. For example, two unparseable principals
        // give a length of 0, and every otherwise valid alias is returned.
        if (!(issuers instanceof X500Principal[])) {
            issuers = toX500Principals(issuers);
        }

        String publicKeyType;
        String signatureType;
        // A compound key type is split at its separator. The first part must match the leaf key
        // algorithm and the rest names the key type that must have signed the leaf.
        if (keyType.contains("")) {
            int i = keyType.indexOf("");
            publicKeyType = keyType.substring(0, i);
            // Key type of the issuing certificate.
            signatureType = keyType.substring(i + 1);
        }
        else {
            publicKeyType = keyType;
            signatureType = null;
        }

        X500Principal[] issuersProxy = (X500Principal[])issuers;
        List<String>matchingAliases = new ArrayList<String>();
        for (Map.Entry<String,KeyEntry>entry: entries.entrySet()) {
            String alias = entry.getKey();
            KeyEntry ke = entry.getValue();
            X509Certificate[] chain = ke.certificateChain;

            // Exact, case-sensitive comparison with the leaf certificate's public-key algorithm.
            String chainKeyType = chain[0].getPublicKey().getAlgorithm();
            if (!publicKeyType.equals(chainKeyType)) {
                continue;
            }
            if (signatureType != null) {
                String sigKeyType;
                // When the chain has an issuer certificate, that certificate's key algorithm is
                // compared. A lone certificate instead needs its signature algorithm name to
                // contain the fixed prefix plus the signing key type; both are uppercased with
                // Locale.ENGLISH so the default locale's case rules cannot change the comparison.
                if (chain.length > 1) {
                    sigKeyType = chain[1].getPublicKey().getAlgorithm();
                }
                else {
                    String sigAlg = chain[0].getSigAlgName().toUpperCase(Locale.ENGLISH);
                    String name = strings[15] + signatureType.toUpperCase(Locale.ENGLISH);
                    if (!sigAlg.contains(name)) {
                        continue;
                    }
                    // Set so that the equality test below passes for a lone certificate that
                    // passed the name check.
                    sigKeyType = signatureType;
                }
                if (!signatureType.equals(sigKeyType)) {
                    continue;
                }
            }
            // SP 800-131 strict mode.
            if (JsseProperties.getSp800131Mode() == 1) {

                if (!CertificateCompliance.isCompliant(chain, CertificateCompliance.Profile.SP800_131_STRICT, algConstraints)) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[4])) {
                        SSLLogger.fine(strings[1] + alias + strings[0]);
                    }
                    continue;
                }
            }
            else if (JsseProperties.getSp800131Mode() == 2) {

                if (!CertificateCompliance.isCompliant(chain, CertificateCompliance.Profile.SP800_131_TRANS, algConstraints)) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[4])) {
                        SSLLogger.fine(strings[12] + alias + strings[7]);
                    }
                    continue;
                }
            }
            // Suite B mode.
            else {
                // Mode 1 accepts a chain meeting either Suite B profile. Mode 2 requires the
                // 192-bit profile. Any other value applies no Suite B check.
                switch (JsseProperties.getSuiteBMode()) {
                    case 1:
                        if (!(CertificateCompliance.isCompliant(chain, CertificateCompliance.Profile.SUITEB_128, algConstraints) ||
                                CertificateCompliance.isCompliant(chain, CertificateCompliance.Profile.SUITEB_192, algConstraints))) {
                            if (SSLLogger.isOn && SSLLogger.isOn(strings[4])) {
                                SSLLogger.fine(strings[12] + alias + strings[10]);
                            }
                            continue;
                        }
                        break;
                    case 2:
                        if (!CertificateCompliance.isCompliant(chain, CertificateCompliance.Profile.SUITEB_192, algConstraints)) {
                            if (SSLLogger.isOn && SSLLogger.isOn(strings[4])) {
                                SSLLogger.fine(strings[12] + alias + strings[8]);
                            }
                            continue;
                        }
                        break;
                }
            }
            if (JsseProperties.isSignatureCheckEnabled()) {
                // Every signature in the chain must be permitted by the constraints.
                boolean goodSignatures = true;
                // Each certificate's signature algorithm must be permitted. With null constraints
                // nothing is rejected. The loop logs and stops at the first refused certificate,
                // and the alias is then skipped.
                for (X509Certificate c: chain) {
                    String sigName = c.getSigAlgName();
                    if (algConstraints != null) {
                        if (!algConstraints.permits(signaturePrimitives, sigName, null)) {
                            goodSignatures = false;
                        }
                    }
                    if (!goodSignatures) {
                        if (SSLLogger.isOn && SSLLogger.isOn(strings[4])) {
                            SSLLogger.fine(strings[12] + alias + strings[9]);
                        }
                        break;
                    }
                }
                if (!goodSignatures) {
                    continue;
                }
            }
            // Only applied in Suite B mode and only to elliptic-curve leaf keys. The key's curve
            // parameters are mapped to a named-curve id, and the two listed ids each require a
            // fixed algorithm name to be permitted for signatures. Other curves pass.
            if (JsseProperties.getSuiteBMode() != 0) {
                // Check the named curves algorithm constraints.
                PublicKey publicKey = chain[0].getPublicKey();
                if (publicKey instanceof ECPublicKey) {
                    ECParameterSpec params = ((ECPublicKey)publicKey).getParams();
                    int namedCurveId = EllipticCurves.NamedCurve.forParameters(params).id;

                    /*
                     * check for named curves (IDs 23 and 24)
                     */
                    if (namedCurveId == 23) {
                        if (algConstraints != null &&
                                !algConstraints.permits(signaturePrimitives, strings[16], null)) {
                            continue;
                        }
                    }
                    if (namedCurveId == 24) {
                        if (algConstraints != null &&
                                !algConstraints.permits(signaturePrimitives, strings[5], null)) {
                            continue;
                        }
                    }
                }
            }
            if (issuers.length == 0) {
                // no issuer specifications, short cut the trouble
                matchingAliases.add(alias);
                if (SSLLogger.isOn && SSLLogger.isOn(strings[4])) {
                    SSLLogger.fine(strings[14] + alias);
                }
                continue;
            }
            // An alias matches when any requested issuer equals the issuer of any certificate in
            // its chain. issuersProxy and issuers refer to the same array.
            Set<X500Principal> certIssuers = ke.getIssuers();
            for (int i = 0; i < issuersProxy.length; i++) {
                if (certIssuers.contains(issuers[i])) {
                    matchingAliases.add(alias);
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[4])) {
                        SSLLogger.fine(strings[6] + alias);
                    }
                    break;
                }
            }
        }
        // A zero-length template makes toArray allocate a correctly sized array, so the shared
        // empty array is never written. No matches yields null rather than an empty array.
        String[] aliases = matchingAliases.toArray(emptyAliases);
        return (aliases.length == 0 ? null : aliases);
    }

    private static X500Principal[] toX500Principals(Principal[] p) {
        List<X500Principal> peerIssuers = new ArrayList<X500Principal>(p.length);
        for (int i = 0; i < p.length; i++) {
            Principal issuer = p[i];
            if (issuer instanceof X500Principal) {
                peerIssuers.add((X500Principal)issuer);
            }
            else {
                // not pre-parsed, attempt to create one
                try {
                    // Principals that are not X500Principal are rebuilt from their name string. A
                    // name the constructor rejects is skipped rather than failing the lookup.
                    X500Principal tmp = new X500Principal(issuer.getName());
                    peerIssuers.add(tmp);
                }
                catch (IllegalArgumentException ex) {
                    // ignore
                }
            }
        }
        return peerIssuers.toArray(new X500Principal[peerIssuers.size()]);
    }

    private AlgorithmConstraints getSocketConstraints(Socket socket) {
        AlgorithmConstraints algConstraints;
        // Peer constraints apply only to a connected SSLSocket. Anything else, including null,
        // gets constraints built for no socket.
        if (socket != null && socket.isConnected() && socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket)socket;
            SSLSession session = sslSocket.getHandshakeSession();
            // The peer's signature algorithm list is only meaningful once a handshake session
            // exists and its protocol carries signature algorithms. Without an ExtendedSSLSession
            // the list stays null.
            if (session != null && ProtocolVersions.supportsSignatureAlgorithms(session.getProtocol())) {
                String[] peerSupportedSignAlgs = null;
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extSession = (ExtendedSSLSession)session;
                    peerSupportedSignAlgs = extSession.getPeerSupportedSignatureAlgorithms();
                }
                algConstraints = AlgorithmConstraintsFactory.create(sslSocket, peerSupportedSignAlgs, true);
            }
            else {
                algConstraints = AlgorithmConstraintsFactory.create(sslSocket, true);
            }
        }
        else {
            algConstraints = AlgorithmConstraintsFactory.create((SSLSocket) null, true);
        }

        return algConstraints;
    }

    private AlgorithmConstraints getEngineConstraints(SSLEngine engine) {
        AlgorithmConstraints algConstraints;
        // Unlike the socket variant, no connection check applies. A null engine is passed to the
        // factory as is.
        if (engine != null) {
            SSLSession session = engine.getHandshakeSession();
            if (session != null && ProtocolVersions.supportsSignatureAlgorithms(session.getProtocol())) {
                String[] peerSupportedSignAlgs = null;
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extSession = (ExtendedSSLSession)session;
                    peerSupportedSignAlgs = extSession.getPeerSupportedSignatureAlgorithms();
                }
                algConstraints = AlgorithmConstraintsFactory.create(engine, peerSupportedSignAlgs, true);
            }
            else {
                algConstraints = AlgorithmConstraintsFactory.create(engine, true);
            }
        }
        else {
            algConstraints = AlgorithmConstraintsFactory.create(engine, true);
        }

        return algConstraints;
    }

    private int getSocketMode(Socket socket) {
        if (JsseProperties.getSuiteBMode() == 0) {
            return -1;
        }
        if (socket != null && socket.isConnected() && (socket instanceof JsseSocket)) {
            if (((JsseSocket)socket).context.handshaker instanceof ClientHandshaker) {
                return -1;
            }
        }

        return -1;
    }

    private int getEngineMode(SSLEngine engine) {
        if (JsseProperties.getSuiteBMode() != 0 && engine != null && (engine instanceof JsseEngine)) {
            JsseEngine jsseEngine = (JsseEngine)engine;
            if (jsseEngine.context.handshaker instanceof ClientHandshaker) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Holds one key store entry. The issuer set is built on first use and then reused by every
     * issuer-filtered lookup.
     */
    private static class KeyEntry {

        PrivateKey privateKey;
        X509Certificate[] certificateChain;
        private Set<X500Principal> issuers;

        KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }

        /**
         * Synchronized so concurrent lookups cannot build the cached set at the same time.
         * Duplicate issuers in a chain collapse to one element. The cached mutable set is returned
         * itself, so callers must not modify it.
         */
        synchronized Set<X500Principal> getIssuers() {
            if (issuers == null) {
                issuers = new HashSet<X500Principal>();
                for (int i = 0; i < certificateChain.length; i++) {
                    issuers.add(certificateChain[i].getIssuerX500Principal());
                }
            }
            return issuers;
        }
    }
}
