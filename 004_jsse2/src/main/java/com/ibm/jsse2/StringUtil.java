package com.ibm.jsse2;

/**
 * Text helpers for debug output.
 */
final class StringUtil {
    private StringUtil() {
    }

    /** Puts the prefix before each line of the text. */
    static String indent(String text, String prefix) {
        StringBuilder builder = new StringBuilder();
        // Limit -1 keeps trailing empty lines: "a\n" gives the prefix plus "a", a newline, then
        // the prefix alone.
        for (String line : text.split("\\R", -1)) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(prefix).append(line);
        }
        return builder.toString();
    }

    /** Joins the lines of the text into one, dropping the line breaks. */
    static String stripLines(String text) {
        return text.replaceAll("\\R", "");
    }
}
