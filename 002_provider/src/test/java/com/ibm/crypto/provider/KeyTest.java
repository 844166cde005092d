/*
 * Tests the provider's key classes and factories. A DSA private key imported from PKCS#8 or from a
 * DSAPrivateKeySpec must match the SUN key's x, parameters and encoding. Two keys built from one
 * encoding must be equal, share a hash code and survive Java serialization. The AES and DES
 * generators must give 16- and 8-byte keys, with odd parity in every DES byte, and a generator
 * subclass defined here must be refused. The PKCS5Key factory must encode the password and
 * algorithm as DER strings and reject a non-ASCII password.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyTest
{
	/**
	 * Set once in addProvider; the tests pass it explicitly when asking for their instances.
	 */
	private static Provider provider;

	@BeforeAll
	static void addProvider()
	{
		provider = IBMJCE.getInstance();
		Security.addProvider(provider);
	}

	@Test
	void dsaPrivateKeyRoundTripsThroughPkcs8AndItsSpec() throws Exception
	{
		DSAPrivateKey platform = (DSAPrivateKey) KeyPairGenerator.getInstance("DSA", "SUN").generateKeyPair().getPrivate();
		KeyFactory factory = KeyFactory.getInstance("DSA", provider);
		// Importing the SUN key's PKCS#8 bytes must give the same private value x and the same p,
		// q and g.
		DSAPrivateKey ours = (DSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(platform.getEncoded()));
		assertEquals(platform.getX(), ours.getX());
		DSAParams params = ours.getParams();
		assertEquals(platform.getParams().getP(), params.getP());
		assertEquals(platform.getParams().getQ(), params.getQ());
		assertEquals(platform.getParams().getG(), params.getG());
		DSAPrivateKey fromSpec = (DSAPrivateKey) factory.generatePrivate(
				new DSAPrivateKeySpec(platform.getX(), params.getP(), params.getQ(), params.getG()));
		// Both import paths must re-encode to exactly the SUN bytes.
		assertArrayEquals(platform.getEncoded(), fromSpec.getEncoded());
		assertArrayEquals(platform.getEncoded(), ours.getEncoded());
		// Three bytes are not a PKCS#8 structure, so parsing must fail with
		// InvalidKeySpecException and not with another exception type.
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new PKCS8EncodedKeySpec(new byte[] { 1, 2, 3 })));
	}

	@Test
	void dsaPrivateKeysAreEqualByEncodingAndSerializable() throws Exception
	{
		byte[] encoded = KeyPairGenerator.getInstance("DSA", "SUN").generateKeyPair().getPrivate().getEncoded();
		KeyFactory factory = KeyFactory.getInstance("DSA", provider);
		DSAPrivateKey first = (DSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
		DSAPrivateKey second = (DSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
		// Serialises the key to memory and reads it back; the restored key must equal the original
		// and keep x and p.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes))
		{
			out.writeObject(first);
		}
		DSAPrivateKey read = (DSAPrivateKey) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(first, read);
		assertEquals(first.getX(), read.getX());
		assertEquals(first.getParams().getP(), read.getParams().getP());
	}

	@Test
	void aesKeyGeneratorMakesSixteenRandomBytes() throws Exception
	{
		KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
		SecretKey first = generator.generateKey();
		assertEquals("AES", first.getAlgorithm());
		assertEquals(16, first.getEncoded().length);
		// Two successive keys must differ. From a random source, two equal 16-byte keys turn up
		// only with probability 2^-128.
		assertFalse(java.util.Arrays.equals(first.getEncoded(), generator.generateKey().getEncoded()));
	}

	/** A key generator from outside the provider's own code is refused. */
	static final class OutsideKeyGenerator extends RandomKeyGenerator
	{
		/**
		 * The SecurityException the test below expects must come from this super call, the only
		 * code this constructor runs.
		 */
		OutsideKeyGenerator()
		{
			super("AES", 16);
		}
	}

	@Test
	void randomKeyGeneratorRefusesClassesFromOutsideTheProvider()
	{
		// OutsideKeyGenerator::new serves as the executable, so construction itself must throw.
		assertThrows(SecurityException.class, OutsideKeyGenerator::new);
	}

	@Test
	void desKeyGeneratorMakesEightBytesWithOddParity() throws Exception
	{
		byte[] key = KeyGenerator.getInstance("DES", provider).generateKey().getEncoded();
		assertEquals(8, key.length);
		// DES keys use odd parity: each byte needs an odd count of set bits, so 0x01 passes and
		// 0x03 fails. The 0xff mask keeps a negative byte from adding 24 sign-extended ones to the
		// count.
		for (byte b : key)
			assertEquals(1, Integer.bitCount(b & 0xff) % 2);
	}

	@Test
	void pkcs5KeyEncodesPasswordAndAlgorithm() throws Exception
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PKCS5Key", provider);
		// The expected getEncoded is the DER octet string of the password bytes directly followed
		// by the DER printable string of the algorithm name, with no enclosing sequence.
		SecretKey key = factory.generateSecret(new PKCS5KeySpec("secret pw".toCharArray(), "PBEAlgorithm"));
		assertEquals("PBEAlgorithm", key.getAlgorithm());
		java.io.ByteArrayOutputStream expected = new java.io.ByteArrayOutputStream();
		expected.write(new DEROctetString("secret pw".getBytes()).getEncoded());
		expected.write(new DERPrintableString("PBEAlgorithm").getEncoded());
		assertArrayEquals(expected.toByteArray(), key.getEncoded());
		// A password containing a non-ASCII character must be refused with
		// InvalidKeySpecException.
		assertThrows(InvalidKeySpecException.class,
				() -> factory.generateSecret(new PKCS5KeySpec("caf\u00e9".toCharArray(), "PBEAlgorithm")));
	}
}
