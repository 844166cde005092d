/*
 * Stand-in for the maker's keyed-digest interface (outside code): a message digest that can
 * take a secret key's bytes as input without exposing them.
 */
package com.ibm.security.util;

import javax.crypto.SecretKey;

public interface MessageDigestSpi2 {

	void engineUpdate(SecretKey key);
}
