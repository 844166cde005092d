package com.ibm.jsse2;

/**
 * Record-layer settings.
 */
final class RecordSettings {
    /** Whether the first application record after a change of cipher carries one byte (CBC protection). */
    static boolean fragmentSplitEnabled = true;

    /**
     * Holds only the static switch; never instantiated.
     */
    private RecordSettings() {
    }
}
