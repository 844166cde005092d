package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A trusted certificate entry of PKCS12KeyStoreS, stored without a friendly name.
 */
class UnnamedCertEntry
{
	/**
	 * The constructor sets nothing, so this stays null until assigned.
	 */
	Certificate certificate;

	UnnamedCertEntry(PKCS12KeyStoreS keyStore)
	{
	}
}
