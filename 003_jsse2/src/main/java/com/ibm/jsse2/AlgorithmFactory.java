package com.ibm.jsse2;

import com.ibm.security.ec.ECParameters;
import com.ibm.security.ec.NamedCurve;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

final class AlgorithmFactory {

    static final boolean enabledByProperty;
    private static Boolean cachedFlag;
    static final String tableEntry55;
    static final String tableEntry14;
    static final String tableEntry21;
    static final String tableEntry68;
    static final String tableEntry58;
    static final String tableEntry29;
    static final String tableEntry6;
    static final String tableEntry48;
    static final String tableEntry42;
    static final String tableEntry18;
    static final String tableEntry72;
    static final String tableEntry50;
    static final String tableEntry49;
    static final String tableEntry38;
    static final String rsaKeyFactoryAlgorithm;
    static String currentName;
    private static final String[] stringTable;

    static {
        // The table is stored as two encoded parts of length-prefixed chunks, each chunk XOR-masked.
        final String[] table = new String[73];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0013';
        int position = -1;
        int key = 56;
        boolean secondPart = false;

        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;

            do {
                final int mask;

                switch (index % 7) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 26;
                        break;
                    case 5:
                        mask = 33;
                        break;
                    default:
                        mask = 100;
                        break;
                }

                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);

            table[count++] = new String(chars).intern();
            position += chunkLength;

            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }

            if (secondPart) {
                break;
            }

            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u000f';
            position = -1;
            key = 121;
            secondPart = true;
        }

        stringTable = table;
        tableEntry14 = stringTable[14];
        tableEntry38 = stringTable[38];
        tableEntry50 = stringTable[50];
        tableEntry29 = stringTable[29];
        tableEntry18 = stringTable[18];
        tableEntry49 = stringTable[49];
        tableEntry68 = stringTable[68];
        tableEntry55 = stringTable[55];
        tableEntry58 = stringTable[58];
        tableEntry72 = stringTable[72];
        tableEntry21 = stringTable[21];
        tableEntry48 = stringTable[48];
        tableEntry42 = stringTable[42];
        rsaKeyFactoryAlgorithm = stringTable[54];
        tableEntry6 = stringTable[6];
        enabledByProperty = PropertyReader.getBoolean(stringTable[19], true);
    }

    private AlgorithmFactory() {
    }

    static boolean isAvailable() {
        return true;
    }

    static boolean isSupported(final String name) {
        final int startIndex = 5;
        return ProviderTable.isSupported(Integer.valueOf(Integer.parseInt(name.substring(startIndex))));
    }

    static boolean isSupported(final Integer keySize) {
        return ProviderTable.isSupported(keySize);
    }

    static String getProviderName(final Integer keySize) {
        return ProviderTable.getProviderName(keySize);
    }

    static boolean isFlagSet() {
        return ProviderFallback.enabled;
    }

    static Cipher getCipher(final String algorithm) throws NoSuchAlgorithmException {

        Cipher cipher = null;

        try {
            cipher = ProviderSelection.isProviderSet()
                    ? Cipher.getInstance(algorithm, ProviderSelection.getProviderName())
                    : Cipher.getInstance(algorithm);
            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(stringTable[12])) {

                    SSLLogger.fine(stringTable[34] + algorithm + stringTable[25]);

                }
            }

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + ProviderSelection.getProviderName() + stringTable[56] + algorithm + " ", e);
            throw re;

        } catch (final NoSuchPaddingException e) {

            final NoSuchAlgorithmException se = new NoSuchAlgorithmException(e);
            throw se;

        }

        return cipher;

    }

    static Cipher getProviderCipher(final String algorithm) throws NoSuchAlgorithmException {

        Cipher cipher = null;

        try {
            cipher = ProviderSelection.isProviderSet()
                    ? Cipher.getInstance(algorithm, ProviderSelection.getProviderName())
                    : Cipher.getInstance(algorithm, stringTable[26]);
            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(stringTable[12])) {
                    SSLLogger.fine(stringTable[20] + algorithm + stringTable[53] + cipher.getProvider());
                }
            }

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + ProviderSelection.getProviderName() + stringTable[31] + algorithm + " ", e);
            throw re;

        } catch (final NoSuchPaddingException e) {

            final NoSuchAlgorithmException se = new NoSuchAlgorithmException(e);
            throw se;

        }

        return cipher;

    }

    static Signature getSignature(final String algorithm) throws NoSuchAlgorithmException {

        Signature signature = null;

        try {
            signature = ProviderSelection.isProviderSet()
                    ? Signature.getInstance(algorithm, ProviderSelection.getProviderName())
                    : Signature.getInstance(algorithm);
            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(stringTable[12])) {

                    SSLLogger.fine(stringTable[13] + algorithm + stringTable[25]);
                }
            }

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + ProviderSelection.getProviderName() + stringTable[35] + algorithm + " ", e);
            throw re;

        }

        return signature;

    }

    // Tries the installed providers whose names are in the accepted set; returns null if none works.
    private static KeyGenerator findKeyGenerator(final String algorithm) {

        KeyGenerator keyGen = null;

        if (SSLLogger.isOn) {

            if (SSLLogger.isOn(stringTable[12])) {
                SSLLogger.fine(stringTable[39] + algorithm + "");
            }
        }

        final Provider[] providers = Security.getProviders();

        for (int i = 0; i < providers.length; i++) {

            String providerName = providers[i].getName();
            if ((stringTable[40].equalsIgnoreCase(providerName))
                    || (stringTable[23].equalsIgnoreCase(providerName))
                    || (stringTable[2].equalsIgnoreCase(providerName))
                    || (stringTable[9].equalsIgnoreCase(providerName))) {

                try {
                    return KeyGenerator.getInstance(algorithm, providerName);

                } catch (final Exception e) {
                    // try the next provider
                }

            }

        }

        return keyGen;

    }

    static KeyGenerator getKeyGenerator(final String algorithm) throws NoSuchAlgorithmException {

        KeyGenerator keyGen = null;

        try {
            if (ProviderSelection.isProviderSet()) {

                keyGen = KeyGenerator.getInstance(algorithm, ProviderSelection.getProviderName());

                if (SSLLogger.isOn) {

                    if (SSLLogger.isOn(stringTable[12])) {

                        SSLLogger.fine(stringTable[15] + algorithm + stringTable[25]);

                    }

                }

            } else if (algorithm.equalsIgnoreCase(stringTable[46])) {

                keyGen = AlgorithmFactory.findKeyGenerator(algorithm);

            } else {

                keyGen = KeyGenerator.getInstance(algorithm);

            }

            if (SSLLogger.isOn) {

                if (SSLLogger.isOn(stringTable[12])) {

                    SSLLogger.fine(stringTable[22] + algorithm + stringTable[25]);

                }

            }

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + ProviderSelection.getProviderName() + stringTable[51] + algorithm + " ", e);
            throw re;

        }

        return keyGen;

    }

    static KeyGenerator getPreferredKeyGenerator(final String algorithm) throws NoSuchAlgorithmException {

        KeyGenerator keyGen = null;

        try {
            if (ProviderSelection.isProviderSet()) {
                keyGen = KeyGenerator.getInstance(algorithm, ProviderSelection.getProviderName());
            } else {
                keyGen = AlgorithmFactory.findKeyGenerator(algorithm);
            }

            if (SSLLogger.isOn) {

                if (SSLLogger.isOn(stringTable[12])) {
                    SSLLogger.fine(stringTable[22] + algorithm + stringTable[28]
                            + (keyGen == null ? null : keyGen.getProvider()));
                }
            }

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + ProviderSelection.getProviderName() + stringTable[30] + algorithm + " ", e);
            throw re;

        }

        return keyGen;

    }

    static KeyPairGenerator getKeyPairGenerator(final String algorithm) throws NoSuchAlgorithmException {

        KeyPairGenerator keyPairGen = null;

        try {
            if (ProviderSelection.isProviderSet()) {

                keyPairGen = KeyPairGenerator.getInstance(algorithm, ProviderSelection.getProviderName());

            } else {

                keyPairGen = KeyPairGenerator.getInstance(algorithm);

            }

            if (SSLLogger.isOn) {

                if (SSLLogger.isOn(stringTable[12])) {

                    SSLLogger.fine(stringTable[3] + algorithm + stringTable[25]);

                }

            }

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + ProviderSelection.getProviderName() + stringTable[67] + algorithm + " ", e);
            throw re;

        }

        return keyPairGen;

    }

    static KeyPairGenerator getKeyPairGenerator(final String algorithm, final int keySize)
            throws NoSuchAlgorithmException {

        KeyPairGenerator keyPairGen = null;
        final String providerName = AlgorithmFactory.getProviderName(Integer.valueOf(keySize));

        try {
            keyPairGen = KeyPairGenerator.getInstance(algorithm, providerName);

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + providerName + stringTable[70] + algorithm + " ", e);

            throw re;

        }

        return keyPairGen;

    }

    static KeyAgreement getKeyAgreement(final String algorithm) throws NoSuchAlgorithmException {

        KeyAgreement keyAgreement = null;

        try {
            keyAgreement = ProviderSelection.isProviderSet()
                    ? KeyAgreement.getInstance(algorithm, ProviderSelection.getProviderName())
                    : KeyAgreement.getInstance(algorithm);
            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(stringTable[12])) {
                    SSLLogger.fine(stringTable[11] + algorithm + stringTable[53] + keyAgreement.getProvider());
                }
            }

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + ProviderSelection.getProviderName() + stringTable[36] + algorithm + " ", e);
            throw re;

        }

        return keyAgreement;

    }

    static KeyAgreement getKeyAgreement(final String algorithm, final int keySize)
            throws NoSuchAlgorithmException {

        KeyAgreement keyAgreement = null;
        final String providerName = AlgorithmFactory.getProviderName(Integer.valueOf(keySize));
        try {
            keyAgreement = KeyAgreement.getInstance(algorithm, providerName);

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + providerName + stringTable[17] + algorithm + " ", e);
            throw re;

        }

        return keyAgreement;

    }

    static Mac getMac(final String algorithm) throws NoSuchAlgorithmException {

        Mac mac = null;

        try {
            mac = ProviderSelection.isProviderSet()
                    ? Mac.getInstance(algorithm, ProviderSelection.getProviderName())
                    : Mac.getInstance(algorithm);

            if (SSLLogger.isOn) {

                if (SSLLogger.isOn(stringTable[59])) {
                    SSLLogger.fine(stringTable[7] + algorithm + stringTable[62]);
                }

            }

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[66]
                    + ProviderSelection.getProviderName() + stringTable[0] + algorithm + " ", e);
            throw re;

        }

        return mac;

    }

    static KeyFactory getKeyFactory(final String algorithm) throws NoSuchAlgorithmException {

        KeyFactory keyFactory = null;

        try {
            keyFactory = ProviderSelection.isProviderSet()
                    ? KeyFactory.getInstance(algorithm, ProviderSelection.getProviderName())
                    : KeyFactory.getInstance(algorithm);

            if (SSLLogger.isOn) {

                if (SSLLogger.isOn(stringTable[12])) {

                    SSLLogger.fine(stringTable[32] + algorithm + stringTable[53]
                            + keyFactory.getProvider());
                }

            }

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + ProviderSelection.getProviderName() + stringTable[41] + algorithm + " ", e);
            throw re;

        }

        return keyFactory;

    }

    static KeyFactory getKeyFactory(final String algorithm, final int keySize)
            throws NoSuchAlgorithmException {

        KeyFactory keyFactory = null;
        final String providerName = AlgorithmFactory.getProviderName(Integer.valueOf(keySize));

        try {
            keyFactory = KeyFactory.getInstance(algorithm, providerName);

            if (SSLLogger.isOn) {

                if (SSLLogger.isOn(stringTable[12])) {

                    SSLLogger.fine(stringTable[43] + algorithm + stringTable[53] + keyFactory.getProvider());
                }

            }

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + ProviderSelection.getProviderName() + stringTable[8] + algorithm + " ", e);
            throw re;

        }

        return keyFactory;

    }

    static AlgorithmParameters getAlgorithmParameters(final String algorithm) throws NoSuchAlgorithmException {

        AlgorithmParameters algParam = null;

        try {
            algParam = ProviderSelection.isProviderSet()
                    ? AlgorithmParameters.getInstance(algorithm, ProviderSelection.getProviderName())
                    : AlgorithmParameters.getInstance(algorithm);

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(stringTable[12])) {
                    SSLLogger.fine(stringTable[64] + algorithm + stringTable[53] + algParam.getProvider());
                }
            }

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[27]
                    + ProviderSelection.getProviderName() + stringTable[1] + algorithm + " ", e);
            throw re;

        }

        return algParam;

    }

    static MessageDigest getPrimaryDigest() {

        return AlgorithmFactory.getMessageDigest(stringTable[16]);

    }

    static MessageDigest getSecondaryDigest() {

        return AlgorithmFactory.getMessageDigest(stringTable[57]);
    }

    static MessageDigest getMessageDigest(final String algorithm) {

        MessageDigest messageDigest = null;

        try {

            messageDigest = ProviderSelection.isProviderSet()
                    ? MessageDigest.getInstance(algorithm, ProviderSelection.getProviderName())
                    : MessageDigest.getInstance(algorithm);

            if (SSLLogger.isOn) {

                if (SSLLogger.isOn(stringTable[12])) {
                    SSLLogger.fine(stringTable[52] + algorithm + stringTable[53] + messageDigest.getProvider());
                }
            }
        } catch (final NoSuchAlgorithmException e) {
            final RuntimeException re = new RuntimeException(stringTable[24]
                    + algorithm + stringTable[71], e);
            throw re;

        } catch (final NoSuchProviderException e) {

            final RuntimeException re = new RuntimeException(stringTable[63]
                    + algorithm + stringTable[4] + ProviderSelection.getProviderName()
                    + stringTable[69], e);
            throw re;

        }

        return messageDigest;

    }

    static int getModulusBitLength(final PublicKey publicKey) {

        BigInteger modulus;

        if (publicKey instanceof RSAPublicKey) {
            modulus = ((RSAPublicKey) publicKey).getModulus();
        } else {
            modulus = AlgorithmFactory.getRSAPublicKeySpec(publicKey).getModulus();
        }

        return modulus.bitLength();
    }

    static RSAPublicKeySpec getRSAPublicKeySpec(final PublicKey publicKey) {
        if (publicKey instanceof RSAPublicKey) {
            final RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
            return new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
        }
        RSAPublicKeySpec keySpec = null;
        try {
            final KeyFactory keyFactory = ProviderSelection.isProviderSet()
                    ? KeyFactory.getInstance(stringTable[33], ProviderSelection.getProviderName())
                    : KeyFactory.getInstance(stringTable[54]);
            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(stringTable[12])) {
                    SSLLogger.fine(stringTable[47] + keyFactory.getProvider());
                }
            }
            keySpec = keyFactory.getKeySpec(publicKey, RSAPublicKeySpec.class);
        } catch (final NoSuchProviderException e) {
            final RuntimeException re = new RuntimeException(stringTable[27]
                    + ProviderSelection.getProviderName() + stringTable[60], e);
            throw re;
        } catch (final Exception e) {
            final RuntimeException re = new RuntimeException(e);
            throw re;
        }
        return keySpec;
    }

    static ECParameterSpec getNamedCurveSpec(final String name) {
        return NamedCurve.getECParameterSpec(name);
    }

    static String getCurveName(final ECParameterSpec params) {
        return ECParameters.getCurveName(params);
    }

    static ECPoint decodeECPoint(final byte[] data, final EllipticCurve ec)
            throws IOException {
        return ECParameters.decodePoint(data, ec);
    }

    static byte[] encodeECPoint(final ECPoint point, final EllipticCurve ec) {
        return ECParameters.encodePoint(point, ec);
    }

    static SecureRandom getSecureRandom() {

        SecureRandom sr = null;

        final String defSecureRandom = stringTable[61];
        try {
            sr = ProviderSelection.isProviderSet()
                    ? SecureRandom.getInstance(stringTable[45], ProviderSelection.getProviderName())
                    : SecureRandom.getInstance(defSecureRandom);
            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(stringTable[12])) {
                    SSLLogger.fine(stringTable[5] + sr.getAlgorithm() + stringTable[53] + sr.getProvider());
                }
            }

        } catch (final NoSuchAlgorithmException e) {
            final RuntimeException re = new RuntimeException(stringTable[10]
                    + defSecureRandom + stringTable[69], e);
            throw re;

        } catch (final NoSuchProviderException e) {
            final RuntimeException re = new RuntimeException(stringTable[37]
                    + defSecureRandom + stringTable[44] + ProviderSelection.getProviderName() + stringTable[69], e);
            throw re;

        }

        return sr;

    }

    static boolean isCurveSupported(final String curveName) {
        try {
            KeyPairGenerator generator = AlgorithmFactory.getKeyPairGenerator(stringTable[65]);
            AlgorithmParameterSpec ecParamSpec = new ECGenParameterSpec(curveName);
            SecureRandom secureRandom = AlgorithmFactory.getSecureRandom();
            generator.initialize(ecParamSpec, secureRandom);
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    private static class ProviderTable {

        private static Map<Integer, String> providerNames;

        static {

            final String[] texts = new String[16];
            int count = 0;
            String encoded = "";
            int encodedLength = "".length();
            char chunkLength = '\r';
            int position = -1;
            int key = 59;
            boolean secondPart = false;

            while (true) {
                position++;
                final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
                int index = 0;

                do {
                    final int mask;

                    switch (index % 7) {
                        case 0:
                            mask = 22;
                            break;
                        case 1:
                            mask = 50;
                            break;
                        case 2:
                            mask = 116;
                            break;
                        case 3:
                            mask = 23;
                            break;
                        case 4:
                            mask = 21;
                            break;
                        case 5:
                            mask = 114;
                            break;
                        default:
                            mask = 126;
                            break;
                    }

                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);

                texts[count++] = new String(chars).intern();
                position += chunkLength;

                if (position < encodedLength) {
                    chunkLength = encoded.charAt(position);
                    continue;
                }

                if (secondPart) {
                    break;
                }

                encoded = "";
                encodedLength = "".length();
                chunkLength = '\u0010';
                position = -1;
                key = 116;
                secondPart = true;
            }

            // Maps each key size to the name of the provider that can initialize a generator for it.
            final Map<Integer, String> names = new HashMap<>();
            final Integer[] keySizes = {};

            for (int i = 0; i < keySizes.length; i++) {
                String name;

                try {
                    if (ProviderSelection.isProviderSet()) {
                        final KeyPairGenerator generator = KeyPairGenerator.getInstance(texts[0],
                                ProviderSelection.getProviderName());
                        generator.initialize(keySizes[i].intValue());
                        name = generator.getProvider().getName();
                    } else {
                        final KeyPairGenerator generator = KeyPairGenerator.getInstance(texts[11]);
                        generator.initialize(keySizes[i].intValue());
                        name = generator.getProvider().getName();
                    }
                } catch (final InvalidParameterException e) {
                    if (ProviderSelection.isProviderSet()) {
                        name = null;
                    } else if (AlgorithmFactory.isFlagSet()) {
                        name = texts[3];
                    } else {
                        name = null;
                    }
                } catch (final NoSuchAlgorithmException e) {
                    throw new RuntimeException(texts[13], e);
                } catch (final NoSuchProviderException e) {
                    name = null;
                } catch (final RuntimeException e) {
                    if (!System.getProperty(texts[8]).contains(texts[12])) {
                        throw e;
                    }

                    if (!e.getClass().getName().equals(texts[9])) {
                        throw e;
                    }

                    if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(texts[5])) {
                            SSLLogger.fine(texts[14] + keySizes[i]);
                        }
                    }

                    final String message = e.toString();
                    final boolean matched = message.indexOf(texts[7]) != -1;

                    if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(texts[2])) {
                            SSLLogger.fine(texts[1] + matched + texts[6] + message);
                        }
                    }

                    if (matched) {
                        if (SSLLogger.isOn) {
                            if (SSLLogger.isOn(texts[2])) {
                                SSLLogger.fine(texts[10]);
                            }
                        }

                        if (AlgorithmFactory.isFlagSet()) {
                            name = texts[4];
                        } else {
                            name = null;
                        }
                    } else {
                        if (SSLLogger.isOn) {
                            if (SSLLogger.isOn(texts[2])) {
                                SSLLogger.fine(texts[15]);
                            }
                        }

                        throw e;
                    }
                }

                names.put(keySizes[i], name);
            }

            providerNames = Collections.unmodifiableMap(names);
        }

        static boolean isSupported(Integer keySize) {
            return providerNames.get(keySize) != null;
        }

        static String getProviderName(Integer keySize) {
            return providerNames.get(keySize);
        }
    }

    private static class DebugFlags {
        private static final boolean enabled = true;
    }

}
