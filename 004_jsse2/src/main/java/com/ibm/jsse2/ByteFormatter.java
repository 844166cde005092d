/*
 * Renders bytes as two-digit uppercase hex values separated by spaces, starting a new line after
 * every 16 bytes.
 */
package com.ibm.jsse2;

/**
 * Hexadecimal forms of bytes for debug output.
 */
final class ByteFormatter {
    private ByteFormatter() {
    }

    static String toHexString(byte value) {
        return String.format("%02X", value & 0xff);
    }

    static String format(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                // For 17 bytes, index 16 is preceded by a newline instead of a space, so each line
                // holds 16 values.
                text.append(i % 16 == 0 ? '\n' : ' ');
            }
            text.append(toHexString(bytes[i]));
        }
        return text.toString();
    }
}
