/*
 * Supplies a security property lookup that runs as a privileged action. A class initializer
 * rebuilds the property name once by XOR-unmasking a character array and interns it. Then run
 * passes that name to Security.getProperty and returns the value as a String.
 */
package com.ibm.jsse2;

import java.security.PrivilegedAction;
import java.security.Security;

final class SecurityPropertyAction implements PrivilegedAction<String> {
    private static final String PROPERTY_NAME;
    
    @Override
    public String run() {
        // Security.getProperty yields null when no property of that name is set.
        return Security.getProperty(SecurityPropertyAction.PROPERTY_NAME);
    }
    
    static {
        // Decodes the property name
        final char[] charArray = "".toCharArray();
        int pos = 0;
        do {
            int mask;
            // Masks repeat every seven positions; position 8 gives 8 % 7 = 1, so mask 112 and XOR
            // key 38 ^ 112 = 86.
            switch (pos % 7) {
                case 0: {
                    mask = 58;
                    break;
                }
                case 1: {
                    mask = 112;
                    break;
                }
                case 2: {
                    mask = 47;
                    break;
                }
                case 3: {
                    mask = 13;
                    break;
                }
                case 4: {
                    mask = 123;
                    break;
                }
                case 5: {
                    mask = 54;
                    break;
                }
                default: {
                    mask = 68;
                    break;
                }
            }
            charArray[pos] = (char)(charArray[pos] ^ (38 ^ mask));
            ++pos;
        } while (pos < charArray.length);
        PROPERTY_NAME = new String(charArray).intern();
    }
}
