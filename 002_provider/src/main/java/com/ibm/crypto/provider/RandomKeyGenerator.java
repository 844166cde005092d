/*
 * Builds secret keys whose bytes all come from a SecureRandom, tagged with the algorithm name
 * given to the constructor. The key size starts as a byte count from the constructor and can be
 * reset in bits by engineInit. The random source is the one passed to engineInit, or else one
 * created on the first key and reused afterwards.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class RandomKeyGenerator extends KeyGeneratorSpi
{
  private String algorithm;
  private int keySizeBytes;
  private java.security.SecureRandom random = null;

  public RandomKeyGenerator(String algorithm, int keySizeBytes)
  {
    this.algorithm    = algorithm;
    this.keySizeBytes = keySizeBytes;

    // No instance is created unless IBMJCE authorizes this class; otherwise a SecurityException is
    // thrown.
    if (!IBMJCE.isClassAuthorized(getClass())) throw new SecurityException(strings[0]);
  }

  @Override
  protected void engineInit(java.security.SecureRandom random)
  {
    this.random = random;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec params,
                            java.security.SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    throw new InvalidAlgorithmParameterException(strings[1]);
  }

  @Override
  protected void engineInit(int numBits, java.security.SecureRandom random)
  {
    // Rounds up to whole bytes: 129 bits gives (129+7)/8 = 17 bytes, while 128 gives 16.
    this.keySizeBytes = (numBits + 7) / 8;
    engineInit(random);
  }

  @Override
  protected SecretKey engineGenerateKey()
  {
    // Also reached when engineInit was given a null random, since that leaves the field null.
    if (random == null) {
        try {
            random = java.security.SecureRandom.getInstance(strings[2]);
        } catch (NoSuchAlgorithmException e) {
            // If the named algorithm is unavailable, the default SecureRandom is used instead.
            random = new java.security.SecureRandom();
        }
    }
    byte keyBytes[] = new byte[keySizeBytes];

    random.nextBytes(keyBytes);
    return new SecretKeySpec(keyBytes, algorithm);
  }

  private static final String[] strings = new String[3];
  static
  {
	  // The string literals are stored XOR-masked with a repeating five-value key
	  String[] encoded = { "", "", "" };
	  for (int n = 0; n < encoded.length; n++)
	  {
		  char[] fullStringCharArray = encoded[n].toCharArray();
		  // Each char is XORed with a value chosen by its position modulo 5.
		  for (int I = 0; I < fullStringCharArray.length; I++)
		  {
			  int v = fullStringCharArray[I], m = 0;
			  switch (I % 5)
			  {
			  case 0:
				  m = 0x27;
				  break;
			  case 1:
				  m = 0x18;
				  break;
			  case 2:
				  m = 0x31;
				  break;
			  case 3:
				  m = 0x66;
				  break;
			  default:
				  m = 0x1c;
			  }
			  v ^= m;
			  fullStringCharArray[I] = (char) v;
		  }
		  strings[n] = new String(fullStringCharArray).intern();
	  }
  }
}
