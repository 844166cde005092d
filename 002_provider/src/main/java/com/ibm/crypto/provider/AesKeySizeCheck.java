/*
 * Checks a key against AES-style rules, keeps a copy of its encoded bytes, and passes single
 * 16-byte blocks to a subclass's cryptBlock. The one-argument init rejects, in turn, a null key, a
 * wrong algorithm name, a wrong format, a null encoding and a disallowed length before storing
 * keyBytes. Encrypt and decrypt accept exactly one block and differ only in the direction flag
 * they pass on. Error texts come from a static table built at class load.
 */
package com.ibm.crypto.provider;

abstract class AesKeySizeCheck extends AbstractCipherBase implements KeyedBlockCipher
{
    /**
     * Never assigned in this class, so it stays null unless a subclass sets it.
     */
    protected int[] roundKeys = null;
    byte[] keyBytes = null;

    @Override
    int getBlockSize()
    {
        return(16);
    }

    @Override
    void init(java.security.Key key)
    throws java.security.InvalidKeyException
    {
        if (key == null)
        {
            throw(new java.security.InvalidKeyException(strings[5]));
        }

        if (!key.getAlgorithm().equalsIgnoreCase(strings[4]))
        {
            throw(new java.security.InvalidKeyException(strings[6]));
        }

        if (!key.getFormat().equalsIgnoreCase(strings[2]))
        {
            throw(new java.security.InvalidKeyException(strings[3]));
        }

        byte keyMaterial[] = key.getEncoded();

        if (keyMaterial == null)
        {
            throw(new java.security.InvalidKeyException(strings[9]));
        }

        // The length is in bytes and must equal an entry of AES_KEYSIZES; any other length, such
        // as a truncated key, is rejected here.
        if (!isValidKeySize(keyMaterial.length)) {
            throw(new java.security.InvalidKeyException(strings[7] +
            keyMaterial.length + strings[8]));
        }

        // Keep a copy of the key bytes.
        keyBytes = new byte[keyMaterial.length];
        // Copying means later writes to keyMaterial do not change keyBytes.
        System.arraycopy(keyMaterial, 0, keyBytes, 0, keyMaterial.length);
    }

    @Override
    void init(java.security.Key key, java.security.spec.AlgorithmParameterSpec algParamSpec)
                                    throws java.security.InvalidKeyException
    {
        // The parameter spec is ignored, so only the key checks apply.
        init(key);
    }

    @Override
    void encrypt(byte[] inData, int offset, int length, byte[] outData, int outOffset)
                        throws javax.crypto.IllegalBlockSizeException
    {
        // Exactly one block is allowed; a 32-byte input is rejected rather than split into two
        // blocks.
        if (length != 16)
        {
            throw(new javax.crypto.IllegalBlockSizeException(strings[1] + length));
        }

        cryptBlock(true, inData, offset, outData, outOffset);
    }

@Override
void decrypt(byte[] inData, int offset, int length, byte[] outData, int outOffset)
            throws javax.crypto.IllegalBlockSizeException
{
    if (length != 16)
    {
        throw(new javax.crypto.IllegalBlockSizeException(strings[0] + length));
    }

    cryptBlock(false, inData, offset, outData, outOffset);
}

@Override
protected abstract void initKey(boolean doEncrypt);

protected abstract void cryptBlock(boolean doEncrypt, byte[] inBuf, int inOff, byte[] outBuf, int outOff);

/**
 * A linear scan that stops at the first match; if AES_KEYSIZES were empty, every length would be
 * rejected.
 */
static final boolean isValidKeySize(int keyLen)
{
    boolean result = false;

    for (int i = 0; i < AES_KEYSIZES.length; i++)
    {
        if (keyLen == AES_KEYSIZES[i])
        {
            result = true;
            break;
        }
    }

    return(result);
}

/**
 * Built once during class initialization, before any init or encrypt call can read it.
 */
private static final String strings[] = initStrings();

private static String[] initStrings() {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
    String[] strings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
        strings[index] = decodeString(encoded[index]);
    }
    return strings;
  }

// XOR-decodes a string with a repeating five-value key
private static String decodeString(String data) {
    // Each character is XORed with a value picked by its position modulo 5, so positions 0 and 5
    // use the same value; intern makes equal results share one instance.
    char[] buffer = data.toCharArray();
	for (int j = 0; j < buffer.length; j++) {
		int i;
        switch(j % 5) {
        case 0:
            i = 108;
        break;
        case 1:
            i = 24;
        break;
        case 2:
            i = 87;
        break;
        case 3:
            i = 20;
        break;
        default:
            i = 55;
        }

        buffer[j] ^= i;
	}
	return new String(buffer).intern();
  }
  }
