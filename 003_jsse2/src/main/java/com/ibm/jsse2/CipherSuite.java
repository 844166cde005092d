/*
 * Turns a standard cipher suite name into key exchange, bulk cipher and MAC enum values plus a
 * handshake hash algorithm, through forName and the private bulkCipher mapping. Each instance
 * keeps the parsed parts in final fields and sets the inherited hashAlg in its constructor.
 * toString gives back the name.
 */
package com.ibm.jsse2;

/**
 * A cipher suite, read from its standard name: key exchange, bulk cipher, MAC and hash.
 */
final class CipherSuite extends HandshakeParams {
    /**
     * Signalling value with no key exchange, cipher, MAC or hash. Its name has no _WITH_, so
     * forName must match it before parsing.
     */
    static final CipherSuite TLS_EMPTY_RENEGOTIATION_INFO_SCSV = new CipherSuite("TLS_EMPTY_RENEGOTIATION_INFO_SCSV",
            null, null, null, null);

    enum KeyExchange {
        K_NULL, K_RSA, K_DH_RSA, K_DH_DSS, K_DHE_DSS, K_DHE_RSA, K_RSA_EXPORT, K_DH_ANON,
        K_ECDH_ECDSA, K_ECDH_RSA, K_ECDHE_ECDSA, K_ECDHE_RSA, K_ECDH_ANON, K_KRB5, K_KRB5_EXPORT
    }

    enum MacAlgorithm {
        M_NULL, M_MD5, M_SHA, M_SHA256, M_SHA384
    }

    enum HashAlgorithm {
        H_SHA256("SHA-256"),
        H_SHA384("SHA-384");

        final String name;

        HashAlgorithm(String name) {
            this.name = name;
        }
    }

    final String name;
    final KeyExchange keyExchange;
    final BulkCipher bulkCipher;
    final MacAlgorithm macAlg;

    private CipherSuite(String name, KeyExchange keyExchange, BulkCipher bulkCipher, MacAlgorithm macAlg, HashAlgorithm hashAlg) {
        this.name = name;
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        this.macAlg = macAlg;
        this.hashAlg = hashAlg;
    }

    /**
     * Reads a name of the form TLS_(key exchange)_WITH_(cipher)_(MAC), such as
     * TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256.
     */
    static CipherSuite forName(String name) {
        if (TLS_EMPTY_RENEGOTIATION_INFO_SCSV.name.equals(name)) {
            return TLS_EMPTY_RENEGOTIATION_INFO_SCSV;
        }
        // For example, in TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, with is 15 and mac is the last
        // underscore, the one just before SHA256.
        int with = name.indexOf("_WITH_");
        int mac = name.lastIndexOf('_');
        // Rejects a name that lacks a TLS_ or SSL_ prefix or lacks _WITH_, and one whose last
        // underscore lies inside _WITH_, which leaves no MAC part. A null name throws
        // NullPointerException at indexOf.
        if ((!name.startsWith("TLS_") && !name.startsWith("SSL_")) || with < 0 || mac <= with + 5) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        // Both prefixes are four characters, so the key exchange is the text between the prefix
        // and _WITH_: ECDHE_ECDSA gives K_ECDHE_ECDSA. An unknown name makes valueOf throw
        // IllegalArgumentException.
        KeyExchange keyExchange = KeyExchange.valueOf("K_" + name.substring(4, with).toUpperCase());
        MacAlgorithm macAlg = MacAlgorithm.valueOf("M_" + name.substring(mac + 1));
        BulkCipher bulkCipher = bulkCipher(name.substring(with + 6, mac));
        // With an AEAD cipher the trailing part names only a hash, so AES_128_GCM_SHA256 gets
        // M_NULL instead of M_SHA256.
        if (bulkCipher.cipherType == CipherType.AEAD_CIPHER) {
            macAlg = MacAlgorithm.M_NULL;
        }
        // Only a SHA384 ending selects SHA-384; every other suite, including SHA and MD5 ones,
        // gets SHA-256.
        HashAlgorithm hashAlg = name.endsWith("SHA384") ? HashAlgorithm.H_SHA384 : HashAlgorithm.H_SHA256;
        return new CipherSuite(name, keyExchange, bulkCipher, macAlg, hashAlg);
    }

    /**
     * Maps the text between _WITH_ and the MAC to its constant. Any other text, including an empty
     * part, throws.
     */
    private static BulkCipher bulkCipher(String cipher) {
        switch (cipher) {
            case "NULL": return BulkCipher.B_NULL;
            case "RC4_40": return BulkCipher.B_RC4_40;
            case "RC4_128": return BulkCipher.B_RC4_128;
            case "DES40_CBC": return BulkCipher.B_DES_40;
            case "DES_CBC": return BulkCipher.B_DES;
            case "3DES_EDE_CBC": return BulkCipher.B_3DES;
            case "AES_128_CBC": return BulkCipher.B_AES_128;
            case "AES_256_CBC": return BulkCipher.B_AES_256;
            case "AES_128_GCM": return BulkCipher.B_AES_128_GCM;
            case "AES_256_GCM": return BulkCipher.B_AES_256_GCM;
            default: throw new IllegalArgumentException("Unsupported bulk cipher: " + cipher);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
