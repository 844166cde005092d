package com.ibm.jsse2;

/**
 * Whether algorithms may be taken from another provider when the selected one lacks them.
 */
final class ProviderFallback {
    /**
     * Mutable static that is false until set and shared by all connections.
     */
    static boolean enabled;

    private ProviderFallback() {
    }
}
