package com.ibm.jsse2;

/**
 * Text helpers for debug output.
 */
final class TextUtils {
    private TextUtils() {
    }

    /** Puts the prefix before each line of a hex dump. */
    static String toHex(String hexDump, String prefix) {
        return StringUtil.indent(hexDump, prefix);
    }
}
