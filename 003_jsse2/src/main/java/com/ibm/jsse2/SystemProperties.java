/*
 * Forwards boolean property look-ups, with their default, to PropertyReader.
 */
package com.ibm.jsse2;

/**
 * System property look-ups.
 */
final class SystemProperties {
    private SystemProperties() {
    }

    static boolean getBoolean(String name, boolean defaultValue) {
        return PropertyReader.getBoolean(name, defaultValue);
    }
}
