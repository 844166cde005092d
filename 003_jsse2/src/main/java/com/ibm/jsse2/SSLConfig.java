package com.ibm.jsse2;

/**
 * Record-layer configuration.
 */
final class SSLConfig {
    /** Whether the first application record under a CBC cipher before TLS 1.1 carries one byte. */
    static boolean allowRecordSplit = true;

    /**
     * Only holds the static flag; it is not meant to be instantiated.
     */
    private SSLConfig() {
    }
}
