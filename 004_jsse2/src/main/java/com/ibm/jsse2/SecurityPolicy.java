package com.ibm.jsse2;

/**
 * The security policy that key selection follows: SP 800-131 mode (0 off, 1 strict, 2 transition),
 * Suite B mode (0 off, 1 128-bit, 2 192-bit), and whether certificate signatures are checked
 * against the algorithm constraints.
 */
final class SecurityPolicy {
    /**
     * Plain static fields with no range check; values other than 0, 1 and 2 are stored as given.
     */
    static int sp800131Mode;
    static int suiteBMode;
    static boolean signatureCheckEnabled;

    private SecurityPolicy() {
    }

    static int getSp800131Mode() {
        return sp800131Mode;
    }

    static int getSuiteBMode() {
        return suiteBMode;
    }

    static boolean isSignatureCheckEnabled() {
        return signatureCheckEnabled;
    }
}
