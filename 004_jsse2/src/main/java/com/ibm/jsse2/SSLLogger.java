/*
 * Reads the property once, when the class initializes, so changing it later has no effect. Each
 * log call prints one block to System.err: the level and the message, then each parameter on its
 * own line, formatted by its type.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Debug logging, switched on by the "javax.net.debug" system property; isOn(option)
 * answers whether the property names the option.
 */
final class SSLLogger {
    private static final String OPTIONS = System.getProperty("javax.net.debug", "");

    /**
     * False when the property is unset or empty.
     */
    static final boolean isOn = !OPTIONS.isEmpty();

    private SSLLogger() {
    }

    static boolean isOn(String option) {
        // Plain substring test: "all" enables every option, and "ssl,handshake" matches only where
        // that exact text appears, e.g. in "ssl,handshake,data" but not in "ssl".
        return isOn && (OPTIONS.contains("all") || OPTIONS.contains(option));
    }

    static void fine(String message, Object... parameters) {
        log("FINE", message, parameters);
    }

    static void finest(String message, Object... parameters) {
        log("FINEST", message, parameters);
    }

    static void warning(String message, Object... parameters) {
        log("WARNING", message, parameters);
    }

    private static void log(String level, String message, Object[] parameters) {
        StringBuilder line = new StringBuilder(level).append(": ").append(message);
        for (Object parameter : parameters) {
            line.append(System.lineSeparator()).append(format(parameter));
        }
        System.err.println(line);
    }

    private static String format(Object parameter) {
        if (parameter instanceof ByteBuffer) {
            // Works on a duplicate so the caller's buffer position does not move.
            ByteBuffer buffer = ((ByteBuffer) parameter).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return ByteFormatter.format(bytes);
        }
        if (parameter instanceof ByteArrayInputStream) {
            // readAllBytes drains the stream, so it is empty after being logged.
            return ByteFormatter.format(((ByteArrayInputStream) parameter).readAllBytes());
        }
        if (parameter instanceof byte[]) {
            return ByteFormatter.format((byte[]) parameter);
        }
        if (parameter instanceof Object[]) {
            return Arrays.toString((Object[]) parameter);
        }
        return String.valueOf(parameter);
    }
}
