package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;

import java.util.HashSet;
import java.util.Set;

class CipherSuiteDecomposer extends AlgorithmDecomposer {

    private static final String[] algorithmNames;

    static {
        String[] names = new String[65];
        int count = 0;
        // two packed groups; each entry is preceded by a character holding its length
        String packed = "";
        int packedLength = "".length();
        char entryLength = '\u0003';
        int position = -1;
        int key = 94;
        boolean secondGroup = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + entryLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 71;
                        break;
                    case 1:
                        mask = 75;
                        break;
                    case 2:
                        mask = 109;
                        break;
                    case 3:
                        mask = 31;
                        break;
                    case 4:
                        mask = 81;
                        break;
                    case 5:
                        mask = 26;
                        break;
                    default:
                        mask = 35;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            names[count++] = new String(chars).intern();
            if ((position += entryLength) < packedLength) {
                entryLength = packed.charAt(position);
                continue;
            }
            if (secondGroup) {
                break;
            }
            secondGroup = true;
            packed = "";
            packedLength = "".length();
            entryLength = '\n';
            position = -1;
            key = 40;
        }
        algorithmNames = names;
    }

    // when set, only the key exchange elements are reported and legacy ones are skipped
    private final boolean excludeLegacy;

    CipherSuiteDecomposer(boolean excludeLegacy) {
        this.excludeLegacy = excludeLegacy;
    }

    CipherSuiteDecomposer() {
        this(false);
    }

    private Set<String> decomposeKeyExchange(CipherSuite.KeyExchange keyExchange) {
        Set<String> elementSet = new HashSet<>();
        switch (keyExchange) {
            case K_NULL:        // NULL
                if (!excludeLegacy) {
                    elementSet.add(algorithmNames[40]);
                }
                break;
            case K_RSA:         // RSA
                elementSet.add(algorithmNames[33]);
                break;
            case K_DH_RSA:      // DH_RSA
                elementSet.add(algorithmNames[30]);
                elementSet.add(algorithmNames[52]);
                elementSet.add(algorithmNames[35]);
                elementSet.add(algorithmNames[56]);
                break;
            case K_DH_DSS:      // DH_DSS
                elementSet.add(algorithmNames[12]);
                elementSet.add(algorithmNames[0]);
                elementSet.add(algorithmNames[57]);
                elementSet.add(algorithmNames[9]);
                elementSet.add(algorithmNames[58]);
                break;
            case K_DHE_DSS:     // DHE_DSS
                elementSet.add(algorithmNames[47]);
                elementSet.add(algorithmNames[61]);
                elementSet.add(algorithmNames[57]);
                elementSet.add(algorithmNames[42]);
                elementSet.add(algorithmNames[9]);
                elementSet.add(algorithmNames[4]);
                break;
            case K_DHE_RSA:     // DHE_RSA
                elementSet.add(algorithmNames[30]);
                elementSet.add(algorithmNames[57]);
                elementSet.add(algorithmNames[17]);
                elementSet.add(algorithmNames[9]);
                elementSet.add(algorithmNames[41]);
                break;
            case K_RSA_EXPORT:   // RSA_EXPORT
                elementSet.add(algorithmNames[30]);
                elementSet.add(algorithmNames[26]);
                break;
            case K_DH_ANON:     // DH_ANON
                if (!excludeLegacy) {
                    elementSet.add(algorithmNames[21]);
                    elementSet.add(algorithmNames[57]);
                    elementSet.add(algorithmNames[9]);
                    elementSet.add(algorithmNames[5]);
                }
                break;
            case K_ECDH_ECDSA:    // ECDH_ECDSA
                elementSet.add(algorithmNames[53]);
                elementSet.add(algorithmNames[54]);
                elementSet.add(algorithmNames[22]);
                break;
            case K_ECDH_RSA:      // ECDH_RSA
                elementSet.add(algorithmNames[23]);
                elementSet.add(algorithmNames[30]);
                elementSet.add(algorithmNames[27]);
                break;
            case K_ECDHE_ECDSA:   // ECDHE_ECDSA
                elementSet.add(algorithmNames[50]);
                elementSet.add(algorithmNames[36]);
                elementSet.add(algorithmNames[44]);
                break;
            case K_ECDHE_RSA:     // ECDHE_RSA
                elementSet.add(algorithmNames[31]);
                elementSet.add(algorithmNames[30]);
                elementSet.add(algorithmNames[43]);
                break;
            case K_ECDH_ANON:     // ECDH_ANON
                if (!excludeLegacy) {
                    elementSet.add(algorithmNames[23]);
                    elementSet.add(algorithmNames[60]);
                    elementSet.add(algorithmNames[10]);
                }
                break;
            case K_KRB5:          // KRB5
                if (!excludeLegacy) {
                    elementSet.add(algorithmNames[19]);
                }
                break;
            case K_KRB5_EXPORT:   // KRB5_EXPORT
                if (!excludeLegacy) {
                    elementSet.add(algorithmNames[37]);
                }
                break;
            default:
                // ignore unknown algorithm
        }

        return elementSet;
    }

    private Set<String> decomposeBulkCipher(BulkCipher bulkCipher) {
        Set<String> elementSet = new HashSet<>();
        if (bulkCipher.transformation != null) {
            elementSet.addAll(super.decompose(bulkCipher.transformation));
        }

        switch (bulkCipher) {
            case B_NULL:
                elementSet.add(algorithmNames[25]);
                break;
            case B_AES_128:
                elementSet.add(algorithmNames[24]);
                break;
            case B_AES_256:
                elementSet.add(algorithmNames[59]);
                break;
            case B_RC4_40:
                elementSet.add(algorithmNames[3]);
                break;
            case B_RC4_128:
                elementSet.add(algorithmNames[62]);
                break;
            case B_DES_40:
                elementSet.add(algorithmNames[18]);
                elementSet.add(algorithmNames[55]);
                break;
            case B_DES:
                elementSet.add(algorithmNames[11]);
                break;
            case B_3DES:
                elementSet.add(algorithmNames[38]);
                break;
            case B_AES_128_GCM:
                elementSet.add(algorithmNames[13]);
                break;
            case B_AES_256_GCM:
                elementSet.add(algorithmNames[46]);
                break;
            default:
        }

        return elementSet;
    }

    private Set<String> decomposeMacAlgorithm(
            CipherSuite.MacAlgorithm macAlgorithm, BulkCipher bulkCipher) {
        Set<String> elementSet = new HashSet<>();

        if (macAlgorithm == CipherSuite.MacAlgorithm.M_NULL &&
                bulkCipher.cipherType != CipherType.AEAD_CIPHER) {
            elementSet.add(algorithmNames[7]);
        } else if (macAlgorithm == CipherSuite.MacAlgorithm.M_MD5) {
            elementSet.add(algorithmNames[48]);
            elementSet.add(algorithmNames[2]);
        } else if (macAlgorithm == CipherSuite.MacAlgorithm.M_SHA) {
            elementSet.add(algorithmNames[14]);
            elementSet.add(algorithmNames[15]);
            elementSet.add(algorithmNames[39]);
        } else if (macAlgorithm == CipherSuite.MacAlgorithm.M_SHA256) {
            elementSet.add(algorithmNames[6]);
            elementSet.add(algorithmNames[51]);
            elementSet.add(algorithmNames[8]);
        } else if (macAlgorithm == CipherSuite.MacAlgorithm.M_SHA384) {
            elementSet.add(algorithmNames[49]);
            elementSet.add(algorithmNames[28]);
            elementSet.add(algorithmNames[63]);
        }

        return elementSet;
    }

    private Set<String> decomposeHashAlgorithm(CipherSuite.HashAlgorithm hashAlgorithm) {
        Set<String> elementSet = new HashSet<>();
        if (hashAlgorithm == CipherSuite.HashAlgorithm.H_SHA256) {
            elementSet.add(algorithmNames[29]);
            elementSet.add(algorithmNames[45]);
            elementSet.add(algorithmNames[34]);
        } else if (hashAlgorithm == CipherSuite.HashAlgorithm.H_SHA384) {
            elementSet.add(algorithmNames[20]);
            elementSet.add(algorithmNames[32]);
            elementSet.add(algorithmNames[64]);
        }

        return elementSet;
    }

    private Set<String> decomposeCipherSuite(CipherSuite.KeyExchange keyExchange,
            BulkCipher bulkCipher, CipherSuite.MacAlgorithm macAlgorithm,
            CipherSuite.HashAlgorithm hashAlgorithm) {
        Set<String> elementSet = new HashSet<>();

        if (keyExchange != null) {
            elementSet.addAll(decomposeKeyExchange(keyExchange));
        }

        if (!excludeLegacy) {
            if (bulkCipher != null) {
                elementSet.addAll(decomposeBulkCipher(bulkCipher));
            }

            if (macAlgorithm != null) {
                elementSet.addAll(decomposeMacAlgorithm(macAlgorithm, bulkCipher));
            }

            if (hashAlgorithm != null) {
                elementSet.addAll(decomposeHashAlgorithm(hashAlgorithm));
            }
        }

        return elementSet;
    }

    @Override
    public Set<String> decompose(String algorithm) {
        if (algorithm.startsWith(algorithmNames[16])
                || algorithm.startsWith(algorithmNames[1])) {
            CipherSuite cipherSuite = null;
            try {
                cipherSuite = CipherSuite.forName(algorithm);
            } catch (IllegalArgumentException iae) {
                // ignore unsupported algorithm
            }

            if ((cipherSuite != null) &&
                    (cipherSuite != CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV)) {
                return decomposeCipherSuite(cipherSuite.keyExchange, cipherSuite.bulkCipher,
                        cipherSuite.macAlg, cipherSuite.hashAlg);
            }
        }

        return super.decompose(algorithm);
    }
}
