/*
 * Lists the TLS record content types with their wire bytes and names. nameOf maps a received byte
 * to its name for log output.
 */
package com.ibm.jsse2;

/**
 * TLS record content types.
 */
enum ContentType {
    CHANGE_CIPHER_SPEC((byte) 20, "change_cipher_spec"),
    ALERT((byte) 21, "alert"),
    HANDSHAKE((byte) 22, "handshake"),
    APPLICATION_DATA((byte) 23, "application_data");

    final byte id;
    final String name;

    ContentType(byte id, String name) {
        this.id = id;
        this.name = name;
    }

    static String nameOf(byte id) {
        for (ContentType type : values()) {
            if (type.id == id) {
                return type.name;
            }
        }
        // Unknown bytes print as unsigned values, so 0xFF shows as 255.
        return "<UNKNOWN CONTENT TYPE: " + (id & 0xff) + ">";
    }
}
