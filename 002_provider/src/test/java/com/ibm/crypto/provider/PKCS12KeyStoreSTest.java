/*
 * Calls the PKCS12KeyStoreS engine methods directly, with no KeyStore wrapper or stream. Key and
 * trusted certificate entries are added, looked up under aliases in other letter cases, recovered
 * with the store password and deleted. An RSASSA-PSS private key must come back under that
 * algorithm name. A wrong password must fail, and so must a certificate entry written over a key
 * alias. Certificates come from selfSigned, which builds one-day X.509 certificates with Bouncy
 * Castle.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class PKCS12KeyStoreSTest
{
	private static final char[] PASSWORD = "store password".toCharArray();

	/**
	 * Issuer and subject are the same CN name and the serial is fixed at one. Validity runs from
	 * now for 86,400,000 ms, which is one day. The certificate is signed with SHA256withECDSA, so
	 * the key pair passed in must be EC.
	 */
	private static X509Certificate selfSigned(KeyPair keys, String name) throws Exception
	{
		X500Name subject = new X500Name("CN=" + name);
		Date now = new Date();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, now,
				new Date(now.getTime() + 86_400_000L), subject, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
	}

	@Test
	void keyAndCertificateEntriesAreStoredRecoveredAndDeleted() throws Exception
	{
		PKCS12KeyStoreS store = new PKCS12KeyStoreS();
		KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X509Certificate keyCertificate = selfSigned(keys, "key owner");
		X509Certificate trusted = selfSigned(KeyPairGenerator.getInstance("EC").generateKeyPair(), "trusted");

		store.engineSetKeyEntry("My Key", keys.getPrivate(), PASSWORD, new Certificate[] { keyCertificate });
		store.engineSetCertificateEntry("Trusted", trusted);

		assertEquals(2, store.engineSize());
		// Aliases come back lower-case: the entry set as "My Key" is reported as "my key" and is
		// also found as "MY KEY".
		assertEquals("my key", store.engineGetCertificateAlias(keyCertificate));
		assertTrue(store.engineIsKeyEntry("MY KEY"));
		assertTrue(store.engineIsCertificateEntry("trusted"));
		Key recovered = store.engineGetKey("my key", PASSWORD);
		assertArrayEquals(keys.getPrivate().getEncoded(), recovered.getEncoded());
		assertArrayEquals(new Certificate[] { keyCertificate }, store.engineGetCertificateChain("my key"));
		assertEquals(trusted, store.engineGetCertificate("trusted"));
		// Asking a certificate entry for a key returns null rather than throwing.
		assertNull(store.engineGetKey("trusted", PASSWORD));

		// Deleting "Trusted" in its original case removes the entry reported as "trusted", leaving
		// only the key entry.
		store.engineDeleteEntry("Trusted");
		assertFalse(store.engineContainsAlias("trusted"));
		assertEquals(1, store.engineSize());
	}

	@Test
	void rsassaPssKeyEntryReadsBackAsRsassaPss() throws Exception
	{
		PKCS12KeyStoreS store = new PKCS12KeyStoreS();
		// The RSASSA-PSS pair comes from the default provider. The certificate is an unrelated EC
		// one, because selfSigned signs only with ECDSA.
		KeyPair keys = KeyPairGenerator.getInstance("RSASSA-PSS").generateKeyPair();
		X509Certificate certificate = selfSigned(KeyPairGenerator.getInstance("EC").generateKeyPair(), "pss");
		store.engineSetKeyEntry("pss", keys.getPrivate(), PASSWORD, new Certificate[] { certificate });
		Key recovered = store.engineGetKey("pss", PASSWORD);
		// The recovered key must keep the RSASSA-PSS name rather than plain RSA, and it must
		// re-encode to the same PKCS#8 bytes.
		assertEquals("RSASSA-PSS", recovered.getAlgorithm());
		assertArrayEquals(keys.getPrivate().getEncoded(), recovered.getEncoded());
	}

	@Test
	void keyEntryRefusesTheWrongPasswordAndCertificateEntryCannotReplaceIt() throws Exception
	{
		PKCS12KeyStoreS store = new PKCS12KeyStoreS();
		KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X509Certificate certificate = selfSigned(keys, "owner");
		store.engineSetKeyEntry("key", keys.getPrivate(), PASSWORD, new Certificate[] { certificate });
		// A wrong password must give UnrecoverableKeyException.
		assertThrows(UnrecoverableKeyException.class, () -> store.engineGetKey("key", "wrong password".toCharArray()));
		// A certificate entry may not overwrite an alias that already holds a key entry.
		assertThrows(KeyStoreException.class, () -> store.engineSetCertificateEntry("key", certificate));
	}
}
