package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

final class SessionId {
    private static final int MAX_SESSION_ID_LENGTH = 32;
    private final byte[] sessionId;

    SessionId(boolean generate, SecureRandom random) {
        if (generate && random != null) {
            this.sessionId = (new RandomCookie(random)).randomBytes;
        } else {
            this.sessionId = new byte[0];
        }
    }

    SessionId(byte[] sessionId) {
        this.sessionId = sessionId.clone();
    }

    int length() {
        return this.sessionId.length;
    }

    byte[] getBytes() {
        return this.sessionId.clone();
    }

    @Override
    public String toString() {
        return this.sessionId.length == 0 ? "" : Utilities.toHexString(this.sessionId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.sessionId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else {
            if (obj instanceof SessionId) {
                SessionId other = (SessionId)obj;
                return MessageDigest.isEqual(this.sessionId, other.sessionId);
            }

            return false;
        }
    }

    void checkLength(int ignored) throws SSLProtocolException {
        if (this.sessionId.length > MAX_SESSION_ID_LENGTH) {
            throw new SSLProtocolException(messages[1] +
                    this.sessionId.length +
                    messages[0]);
        }
    }

    // static initialization
    private static final String[] messages;

    static {
        // Unpack the length-prefixed chunks and undo the XOR mask.
        String[] strings = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0007';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 79;
                        break;
                    case 1:
                        key = 76;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 74;
                        break;
                    case 4:
                        key = 7;
                        break;
                    case 5:
                        key = 19;
                        break;
                    default:
                        key = 82;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (59 ^ key));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        messages = strings;
    }
}
