/*
 * Picks, once during class initialisation, the object that fills seed byte arrays, and offers
 * static helpers to other seed code. The static block reads the configured source name through a
 * privileged action. It then tries a provider's SecureRandom or a URL-based source, and falls back
 * to DefaultSeedSource when neither is set up. generateSeed forwards each request to that one
 * shared instance. generateSeedBytes hashes the current time plus whatever DigestUpdateAction
 * feeds in, and the text constants and debug handles it reads are set in the static block first.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Enumeration;

abstract class SeedGenerator {
    /**
     * Set only by the static block, which ends with a fallback assignment, so generateSeed can
     * dereference it without a null check once initialisation has finished.
     */
    private static SeedGenerator generator = null;
    private static String debugTag = null;
    private static Debug debug = null;
    private static Debug seedDebug = null;
    /**
     * Holds the raw source name returned by SeedSourceNameAction; the getter and isUrandomSource
     * read it, and the static block chooses the generator from it.
     */
    private static final String seedSourceType;
    static final String seedPropertyName;
    static final String randomSourceName;
    private static final String[] decodedStrings;
    static final String providerName;
    static final String algorithmName;

    /**
     * Returns the input's characters unchanged unless there is exactly one, in which case that
     * single character is first XORed with 59, before decodeString applies its own key.
     */
    private static char[] toXorChars(String obfuscatedString) {
        char[] obfuscatedChars = obfuscatedString.toCharArray();
        if (obfuscatedChars.length < 2) {
            obfuscatedChars[0] = (char)(obfuscatedChars[0] ^ 59);
        }

        return obfuscatedChars;
    }

    // XOR-decodes an obfuscated string with a five-character repeating key
    private static String decodeString(char[] obfuscatedChars) {
        // The key cycles by position: index 7 gives 7 % 5 = 2, so that character is XORed with 46.
        // The array passed in is overwritten in place, and interning lets equal results share one
        // String instance.
        for(int index = 0; index < obfuscatedChars.length; ++index) {
            int key;
            switch(index % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 59;
            }

            obfuscatedChars[index] = (char)(obfuscatedChars[index] ^ key);
        }

        return (new String(obfuscatedChars)).intern();
    }

    /**
     * Delegates to the source chosen at class initialisation; how the array is filled depends on
     * which of the three source types was picked.
     */
    public static void generateSeed(byte[] seed) {
        generator.fillSeed(seed);
    }

    abstract void fillSeed(byte[] seed);

    static byte[] generateSeedBytes() {
        long startTime = debug == null ? 0L : System.nanoTime();
        if (seedDebug != null) {
            seedDebug.entry(16384L, debugTag, decodedStrings[2]);
        }

        byte[] seed = null;

        MessageDigest digest;
        try {
            // The digest comes from this package's own provider instance; if that provider lacks
            // the algorithm, the checked exception is rethrown as an InternalError.
            digest = MessageDigest.getInstance(decodedStrings[3], IBMJCE.getInstance());
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError(decodedStrings[0], e);
        }

        // The int cast followed by the byte cast keeps only the lowest 8 bits of the millisecond
        // clock, so this step adds just one byte of input.
        digest.update((byte)((int)System.currentTimeMillis()));
        // Further input is added inside a privileged block, which lets the action reach resources
        // the calling code may lack permission for.
        AccessController.doPrivileged(new DigestUpdateAction(digest));
        seed = digest.digest();
        if (debug != null) {
            // Elapsed time is reported as nanoseconds divided by 100000, so a 2,500,000 ns run
            // prints 25.0.
            debug.text(16384L, debugTag, decodedStrings[1], decodedStrings[4] + (float)(System.nanoTime() - startTime) / 100000.0F);
        }

        if (seedDebug != null) {
            seedDebug.exit(16384L, debugTag, decodedStrings[5]);
        }

        return seed;
    }

    private static void addNetworkInterfaces(MessageDigest digest) {
        try {
            Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // Each interface's text form is hashed in turn, using the platform default charset.
            // The loop stops after the first non-virtual interface that reports a hardware
            // address.
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface)networkInterfaces.nextElement();
                digest.update(networkInterface.toString().getBytes());
                if (!networkInterface.isVirtual()) {
                    byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    if (hardwareAddress != null) {
                        digest.update(hardwareAddress);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    private static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];

        // Writes the least significant byte first. For 0x0102, bytes[0] is 0x02, bytes[1] is 0x01
        // and the other six are zero.
        for(int index = 0; index < 8; ++index) {
            bytes[index] = (byte)((int)value);
            value >>= 8;
        }

        return bytes;
    }

    static File urlToFile(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            String fileUri;
            // An opaque URI has no slash after the scheme. substring(5) drops its first five
            // characters, so "file:seed" becomes "seed", and that remainder is resolved against
            // the directory named by a system property.
            if (uri.isOpaque()) {
                File baseDir = new File(System.getProperty(decodedStrings[6]));
                URI baseUri = baseDir.toURI();
                fileUri = baseUri.toString() + uri.toString().substring(5);
                return new File(URI.create(fileUri));
            } else {
                // A hierarchical URI is converted directly; java.io.File rejects one whose scheme
                // is not file with IllegalArgumentException.
                return new File(uri);
            }
        } catch (URISyntaxException e) {
            // If the URL cannot be turned into a URI, its raw path string is used instead.
            return new File(url.getPath());
        }
    }

    static String getSeedSourceType() {
        return seedSourceType;
    }

    static boolean isUrandomSource() {
        // Returns false when no source type was read, and true only for an exact, case-sensitive
        // match with either of two configured names.
        return seedSourceType != null ? seedSourceType.equals(decodedStrings[7]) || seedSourceType.equals(decodedStrings[8]) : false;
    }

    static void updateWithNetwork(MessageDigest digest) {
        addNetworkInterfaces(digest);
    }

    static byte[] toByteArray(long value) {
        return longToBytes(value);
    }

    static Debug getDebug() {
        return debug;
    }

    static Debug getSeedDebug() {
        return seedDebug;
    }

    static {
        seedPropertyName = decodeString(toXorChars(""));
        algorithmName = decodeString(toXorChars(""));
        randomSourceName = decodeString(toXorChars(""));
        providerName = decodeString(toXorChars(""));

        // The shared constant table must be filled before generateSeedBytes or urlToFile can run,
        // because both index into it.
        String[] strings = new String[10];
        strings[0] = decodeString(toXorChars(""));
        strings[1] = decodeString(toXorChars(""));
        strings[2] = decodeString(toXorChars(""));
        strings[3] = decodeString(toXorChars(""));
        strings[4] = decodeString(toXorChars(""));
        strings[5] = decodeString(toXorChars(""));
        strings[6] = decodeString(toXorChars(""));
        strings[7] = decodeString(toXorChars(""));
        strings[8] = decodeString(toXorChars(""));
        strings[9] = decodeString(toXorChars(""));
        decodedStrings = strings;

        // When the general debug handle exists, the seed trace reuses it; otherwise a separate
        // handle is looked up.
        debug = Debug.getInstance(decodeString(toXorChars("")));
        if (debug != null) {
            seedDebug = debug;
        } else {
            seedDebug = Debug.getInstance(decodeString(toXorChars("")));
        }
        debugTag = decodeString(toXorChars(""));

        long startTime = debug == null ? 0L : System.nanoTime();
        if (seedDebug != null) {
            seedDebug.entry(16384L, debugTag, decodeString(toXorChars("")));
        }

        seedSourceType = AccessController.doPrivileged(new SeedSourceNameAction());
        String sourceName = seedSourceType;
        if (seedDebug != null) {
            seedDebug.text(16384L, debugTag, decodeString(toXorChars("")), decodeString(toXorChars("")) + sourceName);
        }

        // Pick the seed source: a provider's SecureRandom, the named source, or the default one
        if (sourceName.equals(decodeString(toXorChars(""))) || sourceName.equals(decodeString(toXorChars("")))) {
            try {
                // In this branch the provider is loaded reflectively only when the privileged
                // check passes; otherwise the name itself is opened as a URL source.
                if (AccessController.doPrivileged(new ProviderSeedCheckAction()).booleanValue()) {
                    Provider provider = (Provider)Class.forName(decodeString(toXorChars(""))).newInstance();
                    generator = new SecureRandomSource(SecureRandom.getInstance(decodedStrings[9], provider));
                    if (seedDebug != null) {
                        seedDebug.text(16384L, debugTag, decodeString(toXorChars("")), decodeString(toXorChars("")));
                    }
                } else {
                    generator = new URLSeedSource(sourceName);
                    if (seedDebug != null) {
                        seedDebug.text(16384L, debugTag, decodeString(toXorChars("")), decodeString(toXorChars("")) + sourceName);
                    }
                }
            } catch (Throwable t) {
                if (seedDebug != null) {
                    seedDebug.text(16384L, debugTag, decodeString(toXorChars("")), decodeString(toXorChars("")) + t.toString());
                }
            }
        } else if (sourceName.length() != 0) {
            try {
                generator = new URLSeedSource(sourceName);
                if (seedDebug != null) {
                    seedDebug.text(16384L, debugTag, decodeString(toXorChars("")), decodeString(toXorChars("")) + sourceName);
                }
            } catch (IOException e) {
                if (seedDebug != null) {
                    seedDebug.text(16384L, debugTag, decodeString(toXorChars("")), decodeString(toXorChars("")) + sourceName + decodeString(toXorChars("")) + e.toString());
                }
            }
        }

        // Reached when nothing was configured or every attempt above failed, so the class never
        // finishes initialising without a generator.
        if (generator == null) {
            if (seedDebug != null) {
                seedDebug.text(16384L, debugTag, decodeString(toXorChars("")), decodeString(toXorChars("")));
            }
            generator = new DefaultSeedSource();
        }

        if (debug != null) {
            debug.text(16384L, debugTag, decodeString(toXorChars("")), decodeString(toXorChars("")) + (float)(System.nanoTime() - startTime) / 100000.0F);
        }

        if (seedDebug != null) {
            seedDebug.exit(16384L, debugTag, decodeString(toXorChars("")));
        }
    }
}
