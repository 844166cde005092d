package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * The 32 random bytes of a hello message.
 */
final class RandomCookie extends RandomBytes {
    /**
     * RandomBytes fills the bytes from the given random.
     */
    RandomCookie(SecureRandom random) {
        super(random);
    }
}
