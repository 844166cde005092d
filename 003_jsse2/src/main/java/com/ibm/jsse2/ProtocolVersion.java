/*
 * Represents a protocol version by its major and minor bytes as in record headers. The NONE and
 * SSLv2Hello instances are shared, while valueOf builds a new instance for every other pair.
 * Comparisons use TLS minor numbers offset by one, and equals and hashCode depend on both bytes.
 */
package com.ibm.jsse2;

/**
 * A protocol version: major and minor number, as in record headers.
 */
final class ProtocolVersion {
    static final ProtocolVersion NONE = new ProtocolVersion(-1, -1, "NONE");
    static final ProtocolVersion SSL20Hello = new ProtocolVersion(0, 2, "SSLv2Hello");

    final byte major;
    final byte minor;
    private final String name;

    private ProtocolVersion(int major, int minor, String name) {
        this.major = (byte) major;
        this.minor = (byte) minor;
        this.name = name;
    }

    /**
     * Names follow the pair: 3.0 gives SSLv3, 3.3 gives TLSv1.2, 3.1 gives TLSv1 (TLSv1.0 is
     * shortened), and other pairs such as 2.0 give "2.0".
     */
    static ProtocolVersion valueOf(byte major, byte minor) {
        if (major == NONE.major && minor == NONE.minor) {
            return NONE;
        }
        if (major == SSL20Hello.major && minor == SSL20Hello.minor) {
            return SSL20Hello;
        }
        String name = major == 3 && minor == 0 ? "SSLv3" : major == 3 && minor > 0 ? "TLSv1." + (minor - 1) : major + "." + minor;
        return new ProtocolVersion(major, minor, name.equals("TLSv1.0") ? "TLSv1" : name);
    }

    /**
     * TLS 1.x has minor x+1, so TLS 1.2 is 3.3 and isTls12OrLater passes 3; any major above 3
     * counts as later.
     */
    private boolean atLeast(int tlsMinor) {
        return major > 3 || (major == 3 && minor >= tlsMinor);
    }

    boolean isTls10OrLater() {
        return atLeast(1);
    }

    boolean isTls11OrLater() {
        return atLeast(2);
    }

    boolean isTls12OrLater() {
        return atLeast(3);
    }

    boolean isTls13OrLater() {
        return atLeast(4);
    }

    /** Signature schemes are named in the handshake from TLS 1.2 on. */
    boolean usesSignatureSchemes() {
        return isTls12OrLater();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProtocolVersion && ((ProtocolVersion) other).major == major && ((ProtocolVersion) other).minor == minor;
    }

    @Override
    public int hashCode() {
        // 3.3 gives 0x303, so each major and minor pair maps to its own value, matching equals.
        return (major << 8) | (minor & 0xff);
    }

    @Override
    public String toString() {
        return name;
    }
}
