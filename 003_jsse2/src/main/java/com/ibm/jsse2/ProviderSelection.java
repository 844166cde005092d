package com.ibm.jsse2;

/**
 * The provider that algorithms are taken from, when one is set; otherwise the platform chooses.
 */
final class ProviderSelection {
    static String providerName;

    private ProviderSelection() {
    }

    /**
     * Null means unset. This method and getProviderName read the field separately.
     */
    static boolean isProviderSet() {
        return providerName != null;
    }

    static String getProviderName() {
        return providerName;
    }
}
