/*
 * Stand-in for the hardware digest engine (a device this machine does not have): it reports that
 * no algorithm is supported by hardware, and getDigest hands out no engine.
 */
package com.ibm.jit.crypto;

public class JITFullHardwareDigest {

	public static JITFullHardwareDigest getDigest(String algorithm) {
		return null;
	}

	public static boolean isSupportedByHardware(String algorithm) {
		return false;
	}

	public void init(byte[] state) {
	}

	public void update(byte[] data, int length, int offset) {
	}

	public void digestFinal(byte[] data, int length, int offset, long totalBytes) {
	}

	public void getState(byte[] out, int offset, int length) {
	}
}
