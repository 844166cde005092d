package com.ibm.jsse2;

/**
 * Session support.
 */
final class SessionSupport {
    /**
     * Holds only nested types, so it is never instantiated.
     */
    private SessionSupport() {
    }

    /** A session. */
    static class SessionInfo {
    }
}
