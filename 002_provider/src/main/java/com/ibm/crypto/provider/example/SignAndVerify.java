/*
 * Registers the provider and joins the command-line words with spaces into UTF-8 bytes. For each
 * of two algorithms it generates a fresh key pair, signs with one Signature from the provider,
 * verifies with a second one, and prints the result. Key pairs come from whichever installed
 * provider ranks first for DSA or EC, which need not be this one, because addProvider appends it
 * at the end.
 */
package com.ibm.crypto.provider.example;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;

import com.ibm.crypto.provider.IBMJCE;

/**
 * Signs and verifies the text given on the command line with SHA256withDSA and
 * SHA256withECDSA through the provider, and prints each verdict.
 */
public final class SignAndVerify
{
	public static void main(String[] args) throws Exception
	{
		Provider provider = IBMJCE.getInstance();
		Security.addProvider(provider);
		byte[] text = String.join(" ", args).getBytes(StandardCharsets.UTF_8);
		String[][] algorithms = { { "SHA256withDSA", "DSA" }, { "SHA256withECDSA", "EC" } };
		for (String[] algorithm : algorithms)
		{
			KeyPair keyPair = KeyPairGenerator.getInstance(algorithm[1]).generateKeyPair();
			Signature signer = Signature.getInstance(algorithm[0], provider);
			signer.initSign(keyPair.getPrivate());
			signer.update(text);
			byte[] signature = signer.sign();
			Signature verifier = Signature.getInstance(algorithm[0], provider);
			verifier.initVerify(keyPair.getPublic());
			verifier.update(text);
			System.out.println(algorithm[0] + ": " + (verifier.verify(signature) ? "verified" : "NOT verified"));
		}
	}
}
