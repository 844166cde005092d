package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A private key entry of PKCS12KeyStoreS, stored under its alias:
 * the protected key and its certificate chain.
 */
class NamedKeyEntry
{
	byte[] protectedKey;
	Certificate[] chain;

	/**
	 * The key store argument is not kept; the caller sets the fields.
	 */
	NamedKeyEntry(PKCS12KeyStoreS keyStore)
	{
	}
}
