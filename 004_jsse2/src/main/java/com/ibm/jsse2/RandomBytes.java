package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * 32 random bytes, as in the hello messages' random field.
 */
class RandomBytes {
    final byte[] randomBytes = new byte[32];

    RandomBytes(SecureRandom random) {
        // Filled once here; later reads see the same bytes.
        random.nextBytes(randomBytes);
    }
}
