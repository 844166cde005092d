/*
 * Supplies the AES-specific parts of a buffering block cipher: a fixed 16-byte block size, a
 * key-size check that turns a valid encoded key length into bits, and a mode name. The mode name
 * is read from a string table that the static initializer builds once, when the class loads.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Abstract base class for the AES cipher implementations.
 */
public abstract class AbstractAESCipher extends AbstractBufferingCipher implements
		KeyedBlockCipher {

	/**
	 * Left abstract so that each concrete AES subclass sets up its own cipher engine. The two
	 * constructors only pass their arguments to the buffering superclass.
	 */
	@Override
	protected abstract void initCipher();

	public AbstractAESCipher() {
		super();
	}

	public AbstractAESCipher(String cipherType, String modeType)
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		super(cipherType, modeType);
	}

	@Override
	protected int engineGetBlockSize() {
		// AES block size in bytes
		return 16;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {

		byte[] rawKey = key.getEncoded();
		// Rejects any encoded length that AesKeySizeCheck does not accept. The error message
		// places the actual byte count between two table messages.
		if (!AesKeySizeCheck.isValidKeySize(rawKey.length)) {
			throw new InvalidKeyException(MESSAGES[1] + rawKey.length + MESSAGES[0]);
		}

		// Converts bytes to bits: a 32-byte key gives 256. multiplyExact throws
		// ArithmeticException on overflow instead of wrapping.
		return Math.multiplyExact(rawKey.length, 8);
	}

	@Override
	protected String getModeName() {
		return MESSAGES[2];
	}
	
	private static final String ALGORITHM_NAME;

	private static final String[] MESSAGES;

	static {
		String text = "";
		String[] messages = new String[3];
		String algorithmName = null;
		int index = 0;
		// Starting in state 2 means the first pass fills ALGORITHM_NAME. The default branch then
		// fills MESSAGES[0], state 0 fills MESSAGES[1], and state 1 fills MESSAGES[2] and leaves
		// the loop.
		int state = 2;
		decode:
		while (true) {
			char[] chars = text.toCharArray();
			int length = chars.length;
			for (int pos = 0; length > pos; pos++) {
				char ch = chars[pos];
				int mask;
				// XORs each character with one of five fixed values, chosen by the character's
				// position modulo 5.
				switch (pos % 5) {
				case 0:
					mask = 43;
					break;
				case 1:
					mask = 61;
					break;
				case 2:
					mask = 9;
					break;
				case 3:
					mask = 36;
					break;
				default:
					mask = 86;
				}
				ch = (char) (ch ^ mask);
				chars[pos] = ch;
			}
			String decoded = new String(chars).intern();
			switch (state) {
			case 0:
				messages[index] = decoded;
				index = 2;
				text = "";
				state = 1;
				break;
			case 1:
				messages[index] = decoded;
				break decode;
			case 2:
				algorithmName = decoded;
				text = "";
				state = -1;
				break;
			default:
				messages[index] = decoded;
				index = 1;
				text = "";
				state = 0;
				break;
			}
		}
		ALGORITHM_NAME = algorithmName;
		MESSAGES = messages;
	}
}
