package com.ibm.jsse2;

/**
 * Whether the record cipher may carry application data yet: it may not while it is restricted.
 */
final class CipherState {
    /**
     * Starts restricted until a caller sets this field to false.
     */
    boolean restricted = true;

    boolean isRestricted() {
        return restricted;
    }
}
