package com.ibm.jsse2;

/**
 * The security policy that key selection follows (see SecurityPolicy).
 */
final class JsseProperties {
    private JsseProperties() {
    }

    /**
     * Each getter asks SecurityPolicy on every call, so nothing is cached here.
     */
    static int getSp800131Mode() {
        return SecurityPolicy.getSp800131Mode();
    }

    static int getSuiteBMode() {
        return SecurityPolicy.getSuiteBMode();
    }

    static boolean isSignatureCheckEnabled() {
        return SecurityPolicy.isSignatureCheckEnabled();
    }
}
