/*
 * Holds an 8-byte DES secret key taken from a caller's array, hands out copies of it, compares
 * keys in constant time and zeroes its bytes when finalized. getEncoded reads the array under the
 * object's lock, and finalize clears it under the same lock.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

class DESKey implements javax.crypto.SecretKey {

    static final long serialVersionUID = 3275551846378258804L;

    DESKey(byte[] keyBytes) throws InvalidKeyException {
	this(keyBytes, 0);
    }

    /**
     * Needs at least 8 bytes from offset onward; a 10-byte array at offset 3 leaves 7 and is
     * rejected. Longer input is cut to 8 bytes, and the copy then goes to
     * DESKeyGenerator.setParityBit from index 0.
     */
    DESKey(byte[] keyBytes, int offset) throws InvalidKeyException {
	if ((keyBytes == null) || ((keyBytes.length - offset) < 8)) {
	    throw new InvalidKeyException(strings[3]);
	}
	key = new byte[8];
	System.arraycopy(keyBytes, offset, key, 0, 8);
	DESKeyGenerator.setParityBit(key, 0);
    }

    public synchronized byte[] getEncoded() {
	// Returns a clone so callers cannot alter the stored key.
	return key.clone();
    }

    public String getAlgorithm() {
	return strings[4];
    }

    public String getFormat() {
	return strings[2];
    }

    public int hashCode() {
	int sum = 0;
	// Skips byte 0 and weights each later byte by its index; with bytes 1 to 7 all equal to 1, the
	// sum before the XOR is 28.
	for (int i = 1; i < key.length; ++i) {
	    sum += key[i] * i;
	}
	return sum ^ strings[0].hashCode();
    }

    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	if (! (obj instanceof SecretKey)) {
	    return false;
	}
	if (! (((SecretKey)obj).getAlgorithm()).equalsIgnoreCase(strings[1])) {
	    return false;
	}
	byte[] objKey = ((SecretKey)obj).getEncoded();
	// MessageDigest.isEqual compares without stopping at the first differing byte, and the array
	// obtained from the other key is zeroed afterwards.
	boolean same = java.security.MessageDigest.isEqual(key, objKey);
	java.util.Arrays.fill(objKey, (byte)0);
	return same;
    }

    //Override Serializable.readObject()
    private void readObject(java.io.ObjectInputStream in)
	throws java.io.IOException, ClassNotFoundException
    {
	in.defaultReadObject();

	// Gives this key its own array instead of the one the stream produced.
	key = key.clone();
    }

    protected void finalize() throws Throwable {
	try {
	    synchronized (this) {
		if (key != null) {
		    java.util.Arrays.fill(key, (byte)0);
		    key = null;
		}
	    }
	} finally {
	    super.finalize();
	}
    }

    private byte[] key;

    private static final String[] strings = new String[5];

    static {
	// each entry is stored XOR-masked with a repeating five-value key
	String[] masked = { "", "", "", "", "" };
	int[] mask = { 68, 65, 19, 8, 69 };
	for (int n = 0; n < masked.length; n++) {
	    char[] charArray = masked[n].toCharArray();
	    for (int i = 0, length = charArray.length; i < length; i++) {
		charArray[i] ^= mask[i % 5];
	    }
	    strings[n] = new String(charArray).intern();
	}
    }

}
