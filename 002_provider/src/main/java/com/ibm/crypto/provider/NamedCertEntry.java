package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A trusted certificate entry of PKCS12KeyStoreS, stored under its alias.
 */
class NamedCertEntry
{
	Certificate certificate;

	/**
	 * The key store argument is not kept.
	 */
	NamedCertEntry(PKCS12KeyStoreS keyStore)
	{
	}
}
