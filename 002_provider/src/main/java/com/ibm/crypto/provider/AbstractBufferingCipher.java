package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * Base of the ciphers that buffer input into blocks for their engine.
 */
abstract class AbstractBufferingCipher extends CipherSpi
{
	String cipherType;
	String modeType;

	AbstractBufferingCipher()
	{
		// This runs before the subclass's field initializers and before cipherType and modeType
		// are set, so initCipher must not read them.
		initCipher();
	}

	AbstractBufferingCipher(String cipherType, String modeType)
			throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		this();
		this.cipherType = cipherType;
		this.modeType = modeType;
	}

	/** Creates the block cipher engine. */
	protected abstract void initCipher();

	/** The name of the mode in use. */
	protected abstract String getModeName();
}
