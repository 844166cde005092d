package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.spec.RC2ParameterSpec;

class RC2Cipher extends AbstractCipherCore implements CipherParamsHandler
{
    protected int keySchedule[] = null; // int array storing RC2 key schedule
    protected int effectiveKeyBits = -1;

    protected int reserved = 0;

    @Override
    int getBlockSize()
    {
        return(8);
    }

    int getEffectiveKeyBits2()
    {
        return(effectiveKeyBits);
    }

    @Override
    void init(java.security.Key key)
                        throws java.security.InvalidKeyException
    {
        if (key == null)
        {
            throw(new java.security.InvalidKeyException(strings[1]));
        }

        if (!key.getAlgorithm().equalsIgnoreCase(strings[6]))
        {
            throw(new java.security.InvalidKeyException(strings[3]));
        }

        if (!key.getFormat().equalsIgnoreCase(strings[2]))
        {
            throw(new java.security.InvalidKeyException(strings[7]));
        }

        byte keyValue[] = key.getEncoded();

        if (keyValue == null)
        {
            throw(new java.security.InvalidKeyException(strings[5]));
        }

        if ((keyValue.length < 1) ||
            (keyValue.length > 128))
        {
            throw(new java.security.InvalidKeyException(strings[4]));
        }

        int keyLen = keyValue.length;

        if ((effectiveKeyBits >= 256) &&
            (effectiveKeyBits <= 1024))
        {
            // no adjustment is made for this range
        }

        int bits = effectiveKeyBits;
        if (bits == -1)
        {
            // default to # of bits in key, for this key only
            // note that value for effectiveKeyBits may have been set in RC2Cipher.init for AlgorithmParamSpec
            bits = keyLen * 8;
        }

        int byteCount = (bits + 7) / 8;

        // Allocate key schedule array.
        keySchedule = new int[128 / 2];  // store effective key-bytes in int array
        byte temp[] = new byte[128];	 // effective key-bytes for unpacking of int
        System.arraycopy(keyValue, 0, temp, 0, keyLen);    // Load key into array
        int byteAddress = keyLen;
        if (byteAddress < 128)	// wrap around to fill the key array
        {
            do
            {
                temp[byteAddress] = substitutionTable[(temp[byteAddress - 1] + temp[byteAddress - keyLen]) & 0xff];
            }
            while (++byteAddress < 128);
        }

        temp[128 - byteCount] = (byte)substitutionTable[temp[128 - byteCount] & bitMasks[8-(8*byteCount - bits)]];

        byteAddress = 128 - (byteCount + 1);
        if (byteAddress >= 0)
        {
            do
            {
                temp[byteAddress] = substitutionTable[(temp[byteAddress + 1] ^ temp[byteAddress + byteCount]) & 0xff];
            }
            while (--byteAddress >= 0);
        }

        // unpack effective key-bytes into keySchedule[] int array
        byteAddress = 0;
        do
        {
            keySchedule[byteAddress / 2] = (temp[byteAddress] & 0xff) + ((temp[byteAddress + 1] & 0xff) * 256);
        }
        while ((byteAddress += 2) < 128);
    }

    @Override
    void init(java.security.Key key, java.security.spec.AlgorithmParameterSpec algParamSpec)
                                    throws java.security.InvalidKeyException
    {
        effectiveKeyBits = -1;
        if (algParamSpec instanceof RC2ParameterSpec)
        {
            effectiveKeyBits = ((RC2ParameterSpec)algParamSpec).getEffectiveKeyBits();
        }
        else if (!(algParamSpec instanceof javax.crypto.spec.IvParameterSpec)) {
	    throw new InvalidKeyException(strings[0]);
        }

         // set values for effectiveKeyBits. If any were set,
        // pass them onto real init method!!
        init(key);
    }

    @Override
    void encrypt(byte[] inBuf, int inOff, int len, byte[] outBuf, int outOff)
            throws javax.crypto.IllegalBlockSizeException
    {
        if (len != 8)
        {
            throw(new javax.crypto.IllegalBlockSizeException(strings[9] + len));
        }

        cryptBlock(true, inBuf, inOff, outBuf, outOff);
    }

    @Override
    void decrypt(byte[] inBuf, int inOff, int len, byte[] outBuf, int outOff)
            throws javax.crypto.IllegalBlockSizeException
    {
        if (len != 8)
        {
            throw(new javax.crypto.IllegalBlockSizeException(strings[8] + len));
        }

        cryptBlock(false, inBuf, inOff, outBuf, outOff);
    }

    /**
     * Loads an n byte little-endian number from a byte array.
     * Assume that n <= 4
     */
    public static int lsbf (byte[] buf, int off, int n) {
        int total = 0;
        int i = 0;
        do {
        total |= (buf[off+i] & 255) << (8*i);
        } while (++i < n);
        return total;
    }

    public static void lsbf (int x, byte[] buf, int off, int n) {
        int i = 0;
        do {
            buf[off+i] = (byte)(x >>> 8*i);
        } while (++i < n);
    }

    /**
     * Encrypts or decrypts one block of 64 bits of data
     */
    private void cryptBlock(boolean doEncrypt, byte[] inBuf, int inOff, byte[] outBuf, int outOff) {

	int	w0 = 0;
	int	w1 = 0;
	int	w2 = 0;
	int	w3 = 0;

	// Local reference to the key schedule
	int[] keySched = keySchedule;

        int off = inOff;

        int end = off + 8; // compute block end point
        int pos = inOff;
        do
        {
            // Pack the input into four 16 bits ints, using little-endian mode:
            w0 = lsbf(inBuf, pos, 2);
            w1 = lsbf(inBuf, pos + 2, 2);
            w2 = lsbf(inBuf, pos + 4, 2);
            w3 = lsbf(inBuf, pos + 6, 2);

            int i = 0;
            int iterationCount = 0;
            // the number of mixing rounds between mashing rounds alternates between 5 and 6
            int extraRound = 0;
			int tmp;
            if (doEncrypt)
            {
                i = 0;
                do
                {
		    tmp = w0 + keySched[i] + (w3 & w2) + (~w3 & w1);
		    w0 = (tmp << 1) | ((tmp & 0xFFFF) >>> 15);
                    w1 = (tmp = (w1 + (keySched[i + 1]) + (w0 & w3) + (~w0 & w2)) ) << 2 | ((tmp & 0xffff) >>> 14);
                    w2 = (tmp = (w2 + (keySched[i + 2]) + (w1 & w0) + (~w1 & w3)) ) << 3 | ((tmp & 0xffff) >>> 13);
                    w3 = (tmp = (w3 + (keySched[i + 3]) + (w2 & w1) + (~w2 & w0)) ) << 5 | ((tmp & 0xffff) >>> 11);

                    i += 4;
                    iterationCount++;

                    if (iterationCount == 5 + extraRound)
                    {
                        if (i == 64)
                        {
                            break;
                        }
                        w0 += keySched[w3 & 63];
                        w1 += keySched[w0 & 63];
                        w2 += keySched[w1 & 63];
                        w3 += keySched[w2 & 63];
                        iterationCount = 0;
                        extraRound ^= 1;
                    }
                }
                while (true); // Encrypt forward
            }
            else
            {
                i = 63;
                do
                {
 		    w3 = (w3 << 11 | ((w3 & 0xffff) >>> 5)) - (keySched[i]) - ((w2 & w1) + (~w2 & w0));
		    w2 = (w2 << 13 | ((w2 & 0xffff) >>> 3)) - (keySched[i - 1]) - ((w1 & w0) + (~w1 & w3));
		    w1 = (w1 << 14 | ((w1 & 0xffff) >>> 2)) - (keySched[i - 2]) - ((w0 & w3) + (~w0 & w2));
		    w0 = (w0 << 15 | ((w0 & 0xffff) >>> 1)) - (keySched[i - 3]) - ((w3 & w2) + (~w3 & w1));

                    i -= 4;
                    iterationCount++;

                    if (iterationCount == 5 + extraRound)
                    {
                        if (i < 0)
                        {
                            break;
                        }
                        w3 -= keySched[w2 & 63];
                        w2 -= keySched[w1 & 63];
                        w1 -= keySched[w0 & 63];
                        w0 -= keySched[w3 & 63];
                        iterationCount = 0;
                        extraRound ^= 1;
                    }
                }
                while (true); // Decrypt reversed
            }

            // Pack the outputs from four 16 bits ints - little-endian
            lsbf(w0 & 0xFFFF | (w1 << 16), outBuf, outOff, 4);
            lsbf(w2  & 0xFFFF | (w3 << 16), outBuf, outOff + 4, 4);

            outOff += 8; // advance to the next output block
        }
        while ((pos += 8) < end);
    }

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
        char[] buffer = data.toCharArray();
		for (int j = 0; j < buffer.length; j++) {
			int i;
            switch(j % 5) {
            case 0:
                i = 93;
            break;
            case 1:
                i = 40;
            break;
            case 2:
                i = 50;
            break;
            case 3:
                i = 76;
            break;
            default:
                i = 31;
            }

            buffer[j] ^= i;
		}
    	return new String(buffer).intern();
    }

      private static byte unusedFlag = -1;

    private static byte decodeTableByte(String data, int bitIndex, int numBits) {
        // get index of starting character (7 bits per character)
        int byteIndex = bitIndex/7;
        // get bit offset within that character
        int bitOffset = bitIndex%7;
        // keep only the bits of the current character from bitOffset on
        byte byteResult = (byte)((byte)data.charAt(byteIndex) & (127 >>> bitOffset));
        // get number of bits available in current character
        int bitsAvail = 7-bitOffset;
        // number of bits more we need
        int restNeeded = numBits-bitsAvail;

        if (restNeeded > 0) {
            // shift the result over and take the extra bits from the next character
            return (byte)(byteResult << restNeeded | (byte)data.charAt(byteIndex+1) >>> (7-restNeeded));
        }
        if (restNeeded < 0) {
            // we need to get rid of the excess bits
            return (byte)(byteResult >>> -restNeeded);
        }

        return byteResult;
    }

    private static final int bitMasks[] = {};

    private static byte substitutionTable[] = new byte[256];

    static
    {
        // the substitution table is packed as 8-bit entries over 7-bit characters
        String tableData = decodeString("");
        int index = 0;
        do
        {
            substitutionTable[index] = decodeTableByte(tableData, index * 8, 8);
        }
        while (++index < 256);
    }

}
