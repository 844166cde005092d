package com.ibm.jsse2;

/**
 * Boolean settings from the system properties.
 */
final class PropertyReader {
    private PropertyReader() {
    }

    /**
     * Passes straight through to BooleanProperty, which decides when defaultValue applies.
     */
    static boolean getBoolean(String name, boolean defaultValue) {
        return BooleanProperty.get(name, defaultValue);
    }
}
