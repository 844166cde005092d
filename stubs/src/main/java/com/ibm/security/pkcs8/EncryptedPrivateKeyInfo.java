/*
 * Stand-in for the maker's PKCS#8 encrypted private key (outside code): password-based
 * encryption and decryption are done by Bouncy Castle.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.UnrecoverableKeyException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class EncryptedPrivateKeyInfo {

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private final PKCS8EncryptedPrivateKeyInfo info;

	public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
		try {
			info = new PKCS8EncryptedPrivateKeyInfo(encoded);
		} catch (IllegalArgumentException | IllegalStateException e) {
			throw new IOException("not a PKCS#8 encrypted private key", e);
		}
	}

	/** Encrypts a DER-encoded PKCS#8 private key with PBES2 (PBKDF2, AES-256-CBC) under the password. */
	public EncryptedPrivateKeyInfo(byte[] privateKeyInfo, char[] password) throws GeneralSecurityException {
		try {
			info = new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(privateKeyInfo)).build(
					new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(BC).build(password));
		} catch (OperatorCreationException | IllegalArgumentException e) {
			throw new GeneralSecurityException("cannot encrypt the private key: " + e.getMessage(), e);
		}
	}

	public byte[] decrypt(char[] password) throws GeneralSecurityException {
		try {
			return info.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password))
					.getEncoded(ASN1Encoding.DER);
		} catch (PKCSException | IOException e) {
			throw new UnrecoverableKeyException("cannot decrypt the private key: " + e.getMessage());
		}
	}

	public byte[] encode() throws IOException {
		return info.getEncoded();
	}
}
