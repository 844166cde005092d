package com.ibm.jsse2;

/**
 * A protocol version number, as in record and hello headers.
 */
final class TlsVersion {
    final byte major;
    final byte minor;

    TlsVersion(int major, int minor) {
        // Only the low eight bits are kept, and bytes are signed. So 3.0 gives false, while 3.1
        // and 3.3 give true.
        this.major = (byte) major;
        this.minor = (byte) minor;
    }

    /** Whether this is TLS 1.0 (3.1) or later. */
    boolean isTls10OrLater() {
        return major > 3 || (major == 3 && minor >= 1);
    }
}
