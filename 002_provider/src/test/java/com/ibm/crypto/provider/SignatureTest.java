/*
 * Tests the provider's signature algorithms against other providers. DSA and ECDSA signatures must
 * verify in both directions with SUN, SunEC and Bouncy Castle, on P-256, P-384 and the
 * shorter-order P-224. They must reject changed messages, changed signatures, wrong key types, a
 * zero r or s, and non-DER encodings. A DatawithRSA signature must equal SunJCE's PKCS#1 block
 * type 1 encryption of the first 36 data bytes. The sign and verify helpers each run one init,
 * update and final call.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignatureTest
{
	private static final byte[] MESSAGE = "the message to sign".getBytes(StandardCharsets.UTF_8);
	private static Provider provider;
	/**
	 * A shared 2048-bit DSA pair made once in addProvider. Later tests also offer it as the wrong
	 * key type to ECDSA and DatawithRSA.
	 */
	private static KeyPair dsaKeys;

	@BeforeAll
	static void addProvider() throws Exception
	{
		provider = IBMJCE.getInstance();
		Security.addProvider(provider);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
		generator.initialize(2048);
		dsaKeys = generator.generateKeyPair();
	}

	private static byte[] sign(Signature signer, PrivateKey key, byte[] message) throws Exception
	{
		signer.initSign(key);
		signer.update(message);
		return signer.sign();
	}

	private static boolean verify(Signature verifier, PublicKey key, byte[] message, byte[] signature) throws Exception
	{
		verifier.initVerify(key);
		verifier.update(message);
		return verifier.verify(signature);
	}

	@Test
	void dsaInteroperatesWithThePlatform() throws Exception
	{
		byte[] ours = sign(Signature.getInstance("SHA256withDSA", provider), dsaKeys.getPrivate(), MESSAGE);
		// A signature from the provider must verify under SUN, and a signature from SUN must
		// verify under the provider.
		assertTrue(verify(Signature.getInstance("SHA256withDSA", "SUN"), dsaKeys.getPublic(), MESSAGE, ours));
		byte[] platform = sign(Signature.getInstance("SHA256withDSA", "SUN"), dsaKeys.getPrivate(), MESSAGE);
		assertTrue(verify(Signature.getInstance("SHA256withDSA", provider), dsaKeys.getPublic(), MESSAGE, platform));
	}

	@Test
	void dsaRejectsTamperingAndWrongKeys() throws Exception
	{
		Signature dsa = Signature.getInstance("SHA1withDSA", provider);
		byte[] signature = sign(dsa, dsaKeys.getPrivate(), MESSAGE);
		// The same Signature object is reused; each helper call re-inits it, so signing and
		// verifying state never mixes.
		assertTrue(verify(dsa, dsaKeys.getPublic(), MESSAGE, signature));
		assertFalse(verify(dsa, dsaKeys.getPublic(), "another message".getBytes(StandardCharsets.UTF_8), signature));
		KeyPair ecKeys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		// EC keys must be refused at init time, before any data is given.
		assertThrows(InvalidKeyException.class, () -> dsa.initSign(ecKeys.getPrivate()));
		assertThrows(InvalidKeyException.class, () -> dsa.initVerify(ecKeys.getPublic()));
	}

	@Test
	void dsaRefusesZeroRAndSInsteadOfFailingArithmetic() throws Exception
	{
		Signature dsa = Signature.getInstance("SHA256withDSA", provider);
		// Two hand-built DER signatures, r=1 with s=0 and r=0 with s=1. Each must raise
		// SignatureException; an arithmetic exception or a false result fails the test.
		for (BigInteger[] rs : new BigInteger[][] { { BigInteger.ONE, BigInteger.ZERO }, { BigInteger.ZERO, BigInteger.ONE } })
		{
			byte[] signature = new DERSequence(new ASN1Integer[] { new ASN1Integer(rs[0]), new ASN1Integer(rs[1]) }).getEncoded();
			// Each candidate needs a fresh initVerify and update, because a verify call resets the
			// object.
			dsa.initVerify(dsaKeys.getPublic());
			dsa.update(MESSAGE);
			assertThrows(SignatureException.class, () -> dsa.verify(signature));
		}
	}

	@Test
	void ecdsaInteroperatesWithThePlatformOnP256AndP384() throws Exception
	{
		for (String curve : new String[] { "secp256r1", "secp384r1" })
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
			generator.initialize(new ECGenParameterSpec(curve));
			KeyPair keys = generator.generateKeyPair();
			byte[] ours = sign(Signature.getInstance("SHA256withECDSA", provider), keys.getPrivate(), MESSAGE);
			assertTrue(verify(Signature.getInstance("SHA256withECDSA", "SunEC"), keys.getPublic(), MESSAGE, ours), curve);
			// The second half crosses over with SHA1withECDSA in the other direction, so both
			// digests are checked on each curve.
			byte[] platform = sign(Signature.getInstance("SHA1withECDSA", "SunEC"), keys.getPrivate(), MESSAGE);
			assertTrue(verify(Signature.getInstance("SHA1withECDSA", provider), keys.getPublic(), MESSAGE, platform), curve);
		}
	}

	@Test
	void ecdsaRejectsATamperedSignature() throws Exception
	{
		KeyPair keys = KeyPairGenerator.getInstance("EC", "SunEC").generateKeyPair();
		Signature ecdsa = Signature.getInstance("SHA256withECDSA", provider);
		byte[] signature = sign(ecdsa, keys.getPrivate(), MESSAGE);
		// Flipping the last bit changes the low byte of s in the DER encoding. Verification must
		// then return false, and an exception would fail the test.
		signature[signature.length - 1] ^= 1;
		assertFalse(verify(ecdsa, keys.getPublic(), MESSAGE, signature));
		assertThrows(InvalidKeyException.class, () -> ecdsa.initSign(dsaKeys.getPrivate()));
	}

	@Test
	void ecdsaRefusesASignatureThatIsNotDer() throws Exception
	{
		KeyPair keys = KeyPairGenerator.getInstance("EC", "SunEC").generateKeyPair();
		Signature ecdsa = Signature.getInstance("SHA256withECDSA", provider);
		byte[] der = sign(ecdsa, keys.getPrivate(), MESSAGE);
		// Starting at index 2 treats der[1] as a one-byte short-form length.
		byte[] content = java.util.Arrays.copyOfRange(der, 2, der.length);
		java.io.ByteArrayOutputStream indefinite = new java.io.ByteArrayOutputStream();
		// Indefinite-length BER: the length byte 0x80, the same body, then two zero bytes as
		// end-of-contents.
		indefinite.write(new byte[] { 0x30, (byte) 0x80 });
		indefinite.write(content);
		indefinite.write(new byte[2]);
		java.io.ByteArrayOutputStream longForm = new java.io.ByteArrayOutputStream();
		// Long form: 0x81 and then the same length byte. This is valid BER for a length that DER
		// must write in short form.
		longForm.write(new byte[] { 0x30, (byte) 0x81, der[1] });
		longForm.write(content);
		// Both encodings carry the same r and s, yet each must be refused with SignatureException.
		for (byte[] ber : new byte[][] { indefinite.toByteArray(), longForm.toByteArray() })
		{
			ecdsa.initVerify(keys.getPublic());
			ecdsa.update(MESSAGE);
			assertThrows(SignatureException.class, () -> ecdsa.verify(ber));
		}
	}

	@Test
	void ecdsaKeepsTheLeftmostDigestBitsOnACurveWithAShorterOrder() throws Exception
	{
		// Bouncy Castle supplies the secp224r1 keys and the reference signatures.
		Provider reference = new BouncyCastleProvider();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", reference);
		generator.initialize(new ECGenParameterSpec("secp224r1"));
		KeyPair keys = generator.generateKeyPair();
		// SHA-256 gives 256 digest bits while the P-224 order has 224. Signatures cross-verify
		// only if both sides keep the leftmost 224 bits.
		byte[] ours = sign(Signature.getInstance("SHA256withECDSA", provider), keys.getPrivate(), MESSAGE);
		assertTrue(verify(Signature.getInstance("SHA256withECDSA", reference), keys.getPublic(), MESSAGE, ours));
		byte[] theirs = sign(Signature.getInstance("SHA256withECDSA", reference), keys.getPrivate(), MESSAGE);
		assertTrue(verify(Signature.getInstance("SHA256withECDSA", provider), keys.getPublic(), MESSAGE, theirs));
	}

	@Test
	void datawithRsaSignsTheFirst36BytesWithBlockType1() throws Exception
	{
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Bytes 0 to 49, so a signature over more or other bytes than the first 36 would differ.
		byte[] data = new byte[50];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		byte[] ours = sign(Signature.getInstance("DatawithRSA", provider), keys.getPrivate(), data);
		byte[] first36 = java.util.Arrays.copyOf(data, 36);
		// SunJCE's PKCS1Padding in encrypt mode with a private key produces block type 1, which
		// gives the expected signature bytes directly.
		Cipher blockType1 = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		blockType1.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
		assertArrayEquals(blockType1.doFinal(first36), ours);
		Signature datawithRsa = Signature.getInstance("DatawithRSA", provider);
		// The full 50 bytes verify because only the first 36 count. Thirty-six zero bytes differ
		// within that prefix, so they must fail.
		assertTrue(verify(datawithRsa, keys.getPublic(), data, ours));
		assertFalse(verify(datawithRsa, keys.getPublic(), new byte[36], ours));
		// Changing one bit of the signature must also make verification fail.
		ours[ours.length - 1] ^= 1;
		assertFalse(verify(datawithRsa, keys.getPublic(), data, ours));
		// DatawithRSA must refuse a DSA private key at init.
		assertThrows(InvalidKeyException.class, () -> datawithRsa.initSign(dsaKeys.getPrivate()));
	}
}
