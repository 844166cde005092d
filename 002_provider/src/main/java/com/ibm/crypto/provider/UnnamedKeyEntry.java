package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A private key entry of PKCS12KeyStoreS, stored without a friendly name, found by its certificate:
 * the protected key and its certificate chain.
 */
class UnnamedKeyEntry
{
	/**
	 * Both fields stay null until assigned, because the constructor sets neither.
	 */
	byte[] protectedKey;
	Certificate[] chain;

	UnnamedKeyEntry(PKCS12KeyStoreS keyStore)
	{
	}
}
