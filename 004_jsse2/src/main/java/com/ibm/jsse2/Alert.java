/*
 * Lists TLS alert descriptions, each with its wire byte and printable name. nameOf turns a
 * received byte back into that name for log output.
 */
package com.ibm.jsse2;

/**
 * TLS alert descriptions.
 */
enum Alert {
    UNEXPECTED_MESSAGE((byte) 10, "unexpected_message"),
    HANDSHAKE_FAILURE((byte) 40, "handshake_failure"),
    ILLEGAL_PARAMETER((byte) 47, "illegal_parameter"),
    INSUFFICIENT_SECURITY((byte) 71, "insufficient_security"),
    INTERNAL_ERROR((byte) 80, "internal_error"),
    UNSUPPORTED_EXTENSION((byte) 110, "unsupported_extension");

    final byte id;
    final String description;

    Alert(byte id, String description) {
        this.id = id;
        this.description = description;
    }

    static String nameOf(byte id) {
        for (Alert alert : values()) {
            if (alert.id == id) {
                return alert.description;
            }
        }
        // Unlisted bytes print as unsigned values, so (byte) 0xC8 shows as 200 rather than -56.
        return "UNKNOWN ALERT (" + (id & 0xff) + ")";
    }
}
