/*
 * Builds an X.509 key manager over the private-key entries of a key store and chooses which alias
 * a TLS client or server presents. The constructor copies each usable key and its X.509 chain into
 * a map, and all later calls only read that map. Every alias lookup funnels into the six-argument
 * findAliases, which filters entries by key algorithm, optional issuer-key algorithm, SP 800-131
 * or Suite B compliance, signature constraints and requested issuers. The socket and engine
 * helpers supply the algorithm constraints and mode for the handshake under way, and the choose
 * methods return the first match.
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

import com.ibm.jsse2.util.ConstraintChecker;
import com.ibm.jsse2.util.ConstraintChecker.ConstraintLevel;

/**
 * Key manager backed by a snapshot of key-store entries taken at construction; later changes to
 * the key store are not seen.
 */
final class AliasKeyManager
extends X509ExtendedKeyManager
{
    /**
     * Immutable set passed to every AlgorithmConstraints.permits call, so each check asks whether
     * an algorithm may be used for signing.
     */
    private static final Set<CryptoPrimitive> signaturePrimitives;
    /**
     * Shared zero-length array, used both as the toArray template and as the empty result of the
     * server choose methods.
     */
    private static final String[] emptyAliases;
    /**
     * Filled only by the constructor and read afterwards; HashMap iteration order decides which
     * matching alias comes first.
     */
    private Map<String, KeyEntry> keyEntries = new HashMap<String, KeyEntry>();
    /**
     * Message and algorithm strings indexed 0 to 16, built once by the static initializer.
     */
    private static final String[] strings;

    static
    {
        // Seventeen slots, one per chunk across both segments; a larger total chunk count would
        // overflow this array.
        String tmp[] = new String[17];
        int count = 0;
        // the table is stored in two segments of length-prefixed chunks, each with its own mask
        String[] segments = { "", "" };
        // Mask for each segment, applied together with the position mask to every character.
        int[] segmentMasks = { 7, 35 };
        for (int seg = 0; seg < segments.length; seg++)
        {
            String encoded = segments[seg];
            int length = encoded.length();
            // The first chunk of each segment has a fixed length of five; every later length is
            // read from the text itself.
            int chunkLength = 5;
            int pos = -1;
            do
            {
                // The pre-increment moves pos past the previous chunk's length character before
                // the substring is cut; for the first chunk it moves pos from -1 to 0.
                String chunk = encoded.substring(++pos, pos + chunkLength);
                char chars[] = chunk.toCharArray();
                int j = 0;
                do
                {
                    // The position mask cycles every seven characters; for example, index 8 in
                    // segment 0 uses j % 7 = 1, giving 7 XOR 20 = 19.
                    chars[j] = (char)(chars[j] ^ (segmentMasks[seg] ^ positionMask(j % 7)));
                    j++;
                } while (j < chars.length);
                chunk = new String(chars);
                // Interning lets the results compare by reference with equal strings held
                // elsewhere.
                chunk = chunk.intern();
                tmp[count++] = chunk;
                // Stops once the next chunk would start at or past the end of the segment;
                // otherwise the character at pos gives the next chunk's length.
                if ((pos += chunkLength) >= length)
                    break;
                chunkLength = encoded.charAt(pos);
            } while (true);
        }
        strings = tmp;
        // Created after the string table, so the static block sets every static field before the
        // class is used.
        signaturePrimitives = Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));
        emptyAliases = new String[0];
    }

    /**
     * Returns one of seven masks for a character position; the default covers index 6.
     */
    private static int positionMask(int index)
    {
        switch (index)
        {
        case 0:
            return 13;
        case 1:
            return 20;
        case 2:
            return 45;
        case 3:
            return 11;
        case 4:
            return 111;
        case 5:
            return 49;
        default:
            return 67;
        }
    }

    /**
     * Every entry is read with the same password, so an entry protected by a different one makes
     * getKey throw and construction fails.
     */
    AliasKeyManager(KeyStore keyStore, char[] keyManagerPassword) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // A null key store leaves the map empty, so every lookup returns null.
        if (keyStore == null) return;
        Enumeration e = keyStore.aliases();
        while (e.hasMoreElements())
        {
            String alias = (String) e.nextElement();
            // Certificate-only entries are skipped because they carry no private key to sign with.
            if (!keyStore.isKeyEntry(alias)) continue;
            Key key = keyStore.getKey(alias, keyManagerPassword);
            // Secret keys are skipped; only private keys with a certificate chain become usable
            // entries.
            if (!(key instanceof PrivateKey)) continue;
            PrivateKey privateKey = (PrivateKey) key;
            Certificate[] certChain = keyStore.getCertificateChain(alias);
            // Chains that are missing, empty or not X.509 at the leaf are skipped, so every stored
            // chain has at least one X509Certificate at index 0.
            if (certChain == null || certChain.length == 0 ||
                !(certChain[0] instanceof X509Certificate)) continue;
            // Copies into a real X509Certificate[] when the store returned a plain Certificate[],
            // so the cast below cannot fail.
            if (!(certChain instanceof X509Certificate[])){
                Certificate[] x509Chain = new X509Certificate[certChain.length];
                System.arraycopy(certChain,0,x509Chain,0,certChain.length);
                certChain = x509Chain;
            }
            KeyEntry entry = new KeyEntry(privateKey, (X509Certificate[]) certChain);
            keyEntries.put(alias, entry);
            // The isOn check comes first so the message is only built when debug logging is on.
            if (SSLLogger.isOn && SSLLogger.isOn(strings[4]))
                SSLLogger.fine(strings[1]+alias,(Object[]) certChain);
        }
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // A null or unknown alias yields null rather than an exception.
        if (alias == null) return null;
        KeyEntry entry = (KeyEntry) keyEntries.get(alias);
        if (entry == null) return null;
        // Returns a copy of the array so callers cannot reorder or replace the stored chain.
        return (X509Certificate[]) entry.certificateChain.clone();
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null) return null;
        KeyEntry entry = (KeyEntry) keyEntries.get(alias);
        if (entry == null) return null;
        // Returns the stored key itself, not a copy.
        return entry.privateKey;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        if (keyType == null) return null;
        // Key types are tried in the caller's order, and the first type with any match wins.
        for (int i = 0; i < keyType.length; i++) {
            String[] aliases = findAliases(keyType[i], issuers, getSocketConstraints(socket), getSocketMode(socket));
            if (aliases != null && aliases.length > 0) return aliases[0];
        }
        return null;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine)
    {
        if (keyType == null) return null;
        for (int i = 0; i < keyType.length; i++) {
            String[] aliases = findAliases(keyType[i], issuers, getEngineConstraints(engine), getEngineMode(engine));
            if (aliases != null && aliases.length > 0) return aliases[0];
        }
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        if (keyType == null) return null;
        String[] aliases;
        // Both branches pass the same arguments, and only the no-issuer branch turns a null result
        // into the empty array.
        if (issuers == null || issuers.length == 0) {
            aliases =  findAliases(keyType, issuers, getSocketConstraints(socket), getSocketMode(socket), SniExtractor.getServerNames(socket), strings[15]);
            if (aliases == null) aliases = emptyAliases;
        } else aliases =  findAliases(keyType, issuers, getSocketConstraints(socket), getSocketMode(socket), SniExtractor.getServerNames(socket), strings[15]);
        // Null is returned when nothing matched, whichever branch ran.
        return (aliases != null && aliases.length > 0 ? aliases[0] : null);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
    {
        if (keyType == null) return null;
        String[] aliases;
        if (issuers == null || issuers.length == 0) {
            aliases =  findAliases(keyType, issuers, getEngineConstraints(engine), getEngineMode(engine), SniExtractor.getServerNames(engine), strings[0]);
            if (aliases == null) aliases = emptyAliases;
        } else aliases =  findAliases(keyType, issuers, getEngineConstraints(engine), getEngineMode(engine), SniExtractor.getServerNames(engine), strings[15]);
        return (aliases != null && aliases.length > 0 ? aliases[0] : null);
    }

    /**
     * Both list methods pass no constraints and mode -1, so the signature-constraint and
     * named-group checks in findAliases have nothing to test against.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] principals) { return findAliases(keyType, principals, null, -1); }
    @Override
    public String[] getServerAliases(String keyType, Principal[] principals) { return findAliases(keyType, principals, null, -1); }
    private String[] findAliases(String keyType, Principal[] issuers, AlgorithmConstraints socketConstraints, int handshakeType) { return findAliases(keyType, issuers, socketConstraints, handshakeType, null, null); }

    /**
     * Central filter: an alias must pass every check below in order, and the first failure skips
     * it; returns null instead of an empty array when nothing passes.
     */
    private String[] findAliases(String keyType, Principal[] issuers, AlgorithmConstraints socketConstraints, int handshakeType, List<SNIServerName> serverNames, String serverNamePattern)
    {
        if (keyType == null) return null;
        // Null issuers count as no restriction, which later matches any alias.
        if (issuers == null) issuers = new X500Principal[0];
        // Converts generic principals so they can be compared with the X500Principal issuers
        // cached in each entry.
        if (!(issuers instanceof X500Principal[])) issuers = toX500Principals(issuers);
        X500Principal[] x500Issuers = (X500Principal[]) issuers;

        String sigKeyAlg = null;
        // When keyType carries the separator, the part after it names the algorithm the issuer's
        // key must use, and the part before it names the leaf key algorithm.
        if(keyType.contains("")) {
            int index = keyType.indexOf("");
            sigKeyAlg = keyType.substring(index + 1);
            keyType = keyType.substring(0, index);
        }

        // Filled in HashMap iteration order, so the first alias returned is not tied to key-store
        // order.
        List<String> matchingAliases = new ArrayList<String>();
        for (Map.Entry<String, KeyEntry> entry : keyEntries.entrySet())
        {
            String alias = entry.getKey();
            KeyEntry keyEntry = entry.getValue();
            X509Certificate certChain[] = keyEntry.certificateChain;
            // The leaf certificate's public key algorithm must equal keyType exactly, including
            // case.
            if(!keyType.equals(certChain[0].getPublicKey().getAlgorithm()))
                continue;
            if(sigKeyAlg != null)
            {
                if(certChain.length > 1)
                {
                    // the issuer's key must be of the requested signing algorithm
                    if(!sigKeyAlg.equals(certChain[1].getPublicKey().getAlgorithm()))
                        continue;
                } else
                {
                    // without an issuer certificate, match on the signature algorithm name
                    if(!certChain[0].getSigAlgName().toUpperCase(Locale.ENGLISH).contains(strings[12] + sigKeyAlg.toUpperCase(Locale.ENGLISH)))
                        continue;
                }
            }
            // The SP 800-131 modes are exclusive with Suite B here: mode 1 needs strict compliance
            // and mode 2 transitional, and Suite B is checked only when neither applies.
            if(SecurityPolicy.getSp800131Mode() == 1)
            {
                if(!ConstraintChecker.isCompliant(certChain, ConstraintLevel.SP800_131_STRICT, socketConstraints))
                {
                    if(SSLLogger.isOn && SSLLogger.isOn(strings[16]))
                        SSLLogger.fine(strings[10] + alias + strings[13]);
                    continue;
                }
            } else
            if(SecurityPolicy.getSp800131Mode() == 2)
            {
                if(!ConstraintChecker.isCompliant(certChain, ConstraintLevel.SP800_131_TRANS, socketConstraints))
                {
                    if(SSLLogger.isOn && SSLLogger.isOn(strings[16]))
                        SSLLogger.fine(strings[3] + alias + strings[9]);
                    continue;
                }
            } else
            if(SecurityPolicy.getSuiteBMode() != 0)
            {
                // Suite B mode 1 accepts a chain compliant at either the 128 or the 192 level,
                // while mode 2 accepts only the 192 level.
                switch(SecurityPolicy.getSuiteBMode())
                {
                case 1:
                    if(!ConstraintChecker.isCompliant(certChain, ConstraintLevel.SUITEB_128, socketConstraints)
                        && !ConstraintChecker.isCompliant(certChain, ConstraintLevel.SUITEB_192, socketConstraints))
                    {
                        if(SSLLogger.isOn && SSLLogger.isOn(strings[16]))
                            SSLLogger.fine(strings[3] + alias + strings[8]);
                        continue;
                    }
                    break;

                case 2:
                    if(!ConstraintChecker.isCompliant(certChain, ConstraintLevel.SUITEB_192, socketConstraints))
                    {
                        if(SSLLogger.isOn && SSLLogger.isOn(strings[16]))
                            SSLLogger.fine(strings[3] + alias + strings[7]);
                        continue;
                    }
                    break;

                default:
                    break;
                }
            }
            // When enabled, the signature algorithm of each certificate in the chain must be
            // permitted for signing; with null constraints no certificate fails.
            if(SecurityPolicy.isSignatureCheckEnabled())
            {
                boolean constraintFailed = false;
                for(int i = 0; i < certChain.length; i++)
                {
                    String sigAlgName = certChain[i].getSigAlgName();
                    // The flag stays set once set, so the first refused certificate logs once and
                    // ends the loop.
                    if((socketConstraints != null) && !socketConstraints.permits(signaturePrimitives, sigAlgName, null))
                        constraintFailed = true;
                    if(constraintFailed)
                    {
                        if(SSLLogger.isOn && SSLLogger.isOn(strings[16]))
                            SSLLogger.fine(strings[3] + alias + strings[2]);
                        break;
                    }
                }
                if(constraintFailed)
                    continue;
            }
            // Under any Suite B mode, an EC leaf key on named group 23 or 24 also needs the
            // matching signature algorithm from the string table to be permitted.
            if(SecurityPolicy.getSuiteBMode() != 0)
            {
                PublicKey topPubKey = certChain[0].getPublicKey();
                if(topPubKey instanceof ECPublicKey)
                {
                    ECParameterSpec ecParams = ((ECPublicKey)topPubKey).getParams();
                    // Looks up the group for the key's curve parameters by its numeric id.
                    int id = SupportedGroups.NamedGroup.fromParameterSpec(ecParams).id;
                    if((id == 23) && (socketConstraints != null) && !socketConstraints.permits(signaturePrimitives, strings[5], null))
                        continue;
                    if((id == 24) && (socketConstraints != null) && !socketConstraints.permits(signaturePrimitives, strings[6], null))
                        continue;
                }
            }
            // With no requested issuers, any alias that got this far matches.
            if(issuers.length == 0)
            {
                matchingAliases.add(alias);
                if(SSLLogger.isOn && SSLLogger.isOn(strings[16]))
                    SSLLogger.fine(strings[11] + alias);
                continue;
            }
            // Matches when a requested issuer equals the issuer of any certificate in the chain,
            // not just the leaf; for example, requesting the root's name matches a leaf whose
            // intermediate was issued by that root.
            Set<X500Principal> issuerSet = keyEntry.getIssuers();
            // Stops at the first issuer that matches, so an alias is added at most once.
            for(int i = 0; i < x500Issuers.length; i++)
                if(issuerSet.contains(issuers[i]))
                {
                    matchingAliases.add(alias);
                    if(SSLLogger.isOn && SSLLogger.isOn(strings[16]))
                        SSLLogger.fine(strings[14] + alias);
                    break;
                }
        }

        // The empty template makes toArray allocate a new array of the right size.
        String[] myReturn = matchingAliases.toArray(emptyAliases);
        return myReturn.length == 0 ? null : myReturn;
    }

    /**
     * Converts each principal to an X500Principal, dropping any whose name cannot be parsed as an
     * X.500 name, so the result may be shorter than the input.
     */
    private static X500Principal[] toX500Principals(Principal[] y500principals)
    {
        List x500Principals = new ArrayList(y500principals.length);
        for(int i = 0; i < y500principals.length; i++)
        {
            Principal principal = y500principals[i];
            // Principals that are already X500Principal are kept as they are, without being parsed
            // again.
            if(principal instanceof X500Principal)
            {
                x500Principals.add((X500Principal)principal);
            } else
            {
                // A name rejected by the X500Principal constructor is skipped rather than failing
                // the whole lookup.
                try
                {
                    x500Principals.add(new X500Principal(principal.getName()));
                }
                catch(IllegalArgumentException illegalargumentexception) { }
            }
        }

        return (X500Principal[])x500Principals.toArray(new X500Principal[x500Principals.size()]);
    }

    /**
     * Builds constraints from the socket, adding the peer's supported signature algorithms when
     * the current handshake's protocol supports them.
     */
    private AlgorithmConstraints getSocketConstraints(Socket socket)
    {
        // An unconnected, null or non-SSL socket falls back to constraints built without a socket.
        if(socket != null && socket.isConnected() && (socket instanceof SSLSocket))
        {
            SSLSocket sslSocket = (SSLSocket)socket;
            SSLSession session = sslSocket.getHandshakeSession();
            // With no handshake session, or a protocol without signature-algorithm support, only
            // the socket's own settings are used.
            if(session == null || !ProtocolUtil.supportsSignatureAlgorithms(session.getProtocol()))
                return ConstraintsFactory.create(sslSocket, true);
            String peerSigAlgs[] = null;
            if(session instanceof ExtendedSSLSession)
            {
                ExtendedSSLSession extendedSession = (ExtendedSSLSession)session;
                peerSigAlgs = extendedSession.getPeerSupportedSignatureAlgorithms();
            }
            // peerSigAlgs stays null when the session is not an ExtendedSSLSession.
            return ConstraintsFactory.create(sslSocket, peerSigAlgs, true);
        } else
        {
            return ConstraintsFactory.create((SSLSocket)null, true);
        }
    }

    /**
     * Engine counterpart of getSocketConstraints, using the engine's handshake session the same
     * way.
     */
    private AlgorithmConstraints getEngineConstraints(SSLEngine engine)
    {
        // A null engine is passed straight through to the factory.
        if(engine == null)
            return ConstraintsFactory.create(engine, true);
        SSLSession session = engine.getHandshakeSession();
        if(session == null || !ProtocolUtil.supportsSignatureAlgorithms(session.getProtocol()))
            return ConstraintsFactory.create(engine, true);
        String peerSigAlgs[] = null;
        if(session instanceof ExtendedSSLSession)
        {
            ExtendedSSLSession extendedSession = (ExtendedSSLSession)session;
            peerSigAlgs = extendedSession.getPeerSupportedSignatureAlgorithms();
        }
        return ConstraintsFactory.create(engine, peerSigAlgs, true);
    }

    /**
     * Starts at -1 and returns early when Suite B is off, the socket is null or unconnected, or
     * the socket is not a WrappedSSLSocket.
     */
    private int getSocketMode(Socket socket)
    {
        int mode = -1;
        if(SecurityPolicy.getSuiteBMode() == 0 || socket == null)
            return mode;
        if(!socket.isConnected())
            return mode;
        if(!(socket instanceof WrappedSSLSocket))
            return mode;
        if(((WrappedSSLSocket)socket).transportContext.handshakeContext instanceof ProduceContext)
            return mode;
        return mode;
    }

    private int getEngineMode(SSLEngine engine)
    {
        int mode = -1;
        if(SecurityPolicy.getSuiteBMode() == 0 || engine == null)
            return mode;
        if(!(engine instanceof WrappedSSLEngine))
            return mode;
        if(((WrappedSSLEngine)engine).transportContext.handshakeContext instanceof ProduceContext)
            return mode;
        return mode;
    }

    /**
     * Holds one key-store entry: its private key, its X.509 chain and a lazily built set of issuer
     * names.
     */
    private static class KeyEntry
    {

        PrivateKey privateKey;
        X509Certificate certificateChain[];
        private Set<X500Principal> issuers;

        /**
         * Synchronized so concurrent lookups build the issuer set once and never see it
         * half-filled.
         */
        synchronized Set<X500Principal> getIssuers()
        {
            // Built on first use from the issuer name of every certificate in the chain, then
            // reused by every later lookup.
            if(issuers == null)
            {
                issuers = new HashSet<X500Principal>();
                for(int i = 0; i < certificateChain.length; i++)
                    issuers.add(certificateChain[i].getIssuerX500Principal());

            }
            return issuers;
        }

        /**
         * Keeps the given array without copying, so the caller must not change it afterwards.
         */
        KeyEntry(PrivateKey privateKey, X509Certificate certChain[])
        {
            this.privateKey = privateKey;
            certificateChain = certChain;
        }
    }
}
