/*
 * Computes a SHA digest through a hardware digest object, collecting input in a fixed 3840-byte
 * buffer and passing it on in large chunks. The constructor fetches the hardware digest for the
 * algorithm name and loads the initial state. Updates either fill the buffer or hand runs of whole
 * blocks straight to the hardware. Finishing sends the leftover buffer together with the total
 * byte count, reads the digest out and resets. Both update methods are synchronized on the
 * instance. A clone gets its own copy of the buffer and a second hardware digest seeded with this
 * one's current state.
 */
package com.ibm.crypto.provider;

import com.ibm.jit.crypto.JITFullHardwareDigest;

import java.security.DigestException;
import java.security.MessageDigestSpi;

/**
 * Base class for SHA digests computed in hardware.
 * <p>
 * This class acts as a wrapper around JITFullHardwareDigest, implementing
 * buffering as necessary.
 * <p>
 * The static <code>isSupportedByHardware</code> method tells whether the
 * hardware supports a given algorithm.
 */
public abstract class AbstractFullHardwareSHA extends MessageDigestSpi implements
		Cloneable {
	
	// --------------------------------------
	// Fields

	private final int digestLength;
	private final byte[] initialState;
	private long byteCount;
	private byte[] buffer;
	private int bufferPos;
	/**
	 * Because this is a multiple of both 64 and 128, flushing a full buffer always hands the
	 * hardware whole blocks for either block size.
	 */
	private static final int BUFFER_SIZE = 3840; //KEEP multiple of 64 and 128
	
	private JITFullHardwareDigest hardwareDigest;
	protected String algorithmName;

	
	// --------------------------------------
	// Methods

	/**
	 * Sets initial values and fields
	 */
	protected AbstractFullHardwareSHA(String algorithmName, int digestLength,
			byte[] iv) {
		this.digestLength = digestLength;
		this.initialState = iv;
		this.algorithmName = algorithmName;
		
		hardwareDigest = JITFullHardwareDigest.getDigest(algorithmName);
		
		resetState();
	}

	/**
	 * Sets the state of the hardware digest to the initial values. Resets
	 * the byte count and the input buffer.
	 */
	private void resetState() {
		// Reloads the initial state vector, so that after any digest or reset the next update
		// starts a new message.
		hardwareDigest.init(initialState);
		
		byteCount = 0;
		buffer = new byte[BUFFER_SIZE];
		bufferPos = 0;
	}

	@Override
	protected void engineReset() {
		resetState();
	}

	@Override
	protected int engineGetDigestLength() {
		return digestLength;
	}

	protected abstract int getBlockSize();
	
	@Override
	protected synchronized void engineUpdate(byte input) {
		// The buffer is flushed only when another byte arrives. After any update, bufferPos can
		// therefore equal BUFFER_SIZE, and a full buffer can reach digestFinal.
		if (bufferPos >= BUFFER_SIZE) {
			hardwareDigest.update(buffer, BUFFER_SIZE, 0);
			bufferPos = 0;
		}
		this.buffer[bufferPos++] = input;
		this.byteCount += 1;
	}

	@Override
	protected synchronized void engineUpdate(byte[] input, int offset, int length) {
		if(length <= 0) return;
		
		int in_offset = offset;
		// Counts the bytes already buffered plus the new ones. While this count exceeds the buffer
		// size, data is flushed either from a topped-up buffer or, when the buffer is empty,
		// directly from input.
		int remaining = bufferPos + length;
		int blockSize = getBlockSize();
		
		while(remaining > BUFFER_SIZE) {
			int processed = BUFFER_SIZE;
			byte[] data = this.buffer;
			int data_offset = 0;
			if(bufferPos == 0) {
				// With an empty buffer, every whole block left in input is processed in one call.
				// For example, 8010 remaining bytes with a 64-byte block gives 8000 bytes
				// processed and 10 left to buffer.
				processed = remaining / blockSize * blockSize;
				
				data = input;
				data_offset = in_offset;
			} else {
				// Fill buffer
				int to_copy = BUFFER_SIZE - bufferPos;
				System.arraycopy(input, in_offset, this.buffer, bufferPos, to_copy);
			}
			
			hardwareDigest.update(data, processed, data_offset);
			remaining -= processed;
			// Advances input by the bytes taken from it, which is processed minus what was already
			// buffered. For example, bufferPos 100 with 5000 new bytes copies 3740, flushes 3840
			// and leaves 1260 to buffer.
			in_offset += processed - bufferPos;
			bufferPos = 0;
		}

		// bufferPos is 0 here whenever the loop ran, so the whole remainder is copied into the
		// buffer.
		int to_copy = remaining - bufferPos;
		System.arraycopy(input, in_offset, this.buffer, bufferPos, to_copy);
		bufferPos = remaining;
		
		this.byteCount += length;
	}

	@Override
	protected byte[] engineDigest() {
		byte[] result = new byte[digestLength];
		
		// The hardware receives the unflushed tail and the total message length, and it then holds
		// the final digest, which getState copies out.
		hardwareDigest.digestFinal(buffer, bufferPos, 0, byteCount);
		hardwareDigest.getState(result, 0, digestLength);
		
		resetState();
		return result;
	}

	@Override
	protected int engineDigest(byte[] buf, int offset, int len)
			throws DigestException {
		if (len < digestLength) {
			throw new DigestException(MESSAGES[0]);
		}
		// Both the declared length and the space actually left in buf must be large enough for the
		// digest.
		if ((buf.length - offset) < digestLength) {
			throw new DigestException(MESSAGES[1]);
		}
		
		hardwareDigest.digestFinal(buffer, this.bufferPos, 0, byteCount);
		hardwareDigest.getState(buf, offset, digestLength);

		resetState();
		return digestLength;
	}

	@Override
	public Object clone() {
		try {
			AbstractFullHardwareSHA twin = (AbstractFullHardwareSHA) super
					.clone();					

			twin.buffer = buffer.clone();
			twin.bufferPos = bufferPos;
			
			// The clone gets its own hardware digest, seeded with the intermediate state read from
			// this one. byteCount and the other primitive fields already came across through
			// super.clone.
			twin.hardwareDigest = JITFullHardwareDigest.getDigest(algorithmName);
			
			// Copy the state of the underlying hardware digest
			byte[] state = new byte[initialState.length];
			this.hardwareDigest.getState(state, 0, state.length);
			
			twin.hardwareDigest.init(state);
									
			return twin;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	private static final boolean HARDWARE_AVAILABLE;
	
	public static boolean isSupportedByHardware(String algorithm) {
		// Returns true only when the class named in the static table loaded and the hardware also
		// reports support for the algorithm.
		return HARDWARE_AVAILABLE && 
				JITFullHardwareDigest.isSupportedByHardware(algorithm);
		
	}
	
	private static final String[] MESSAGES; 
	
	static {
		String str = "";
		String [] messages = new String[2];
		String className = null;
		int index = 0;
		// Starts in the default branch, which fills MESSAGES[0]. State 0 then fills MESSAGES[1],
		// and state 1 takes the class name whose loading decides HARDWARE_AVAILABLE.
		int state = -1;
		decode:
		while(true) {
			char[] arr = str.toCharArray(); //Creates clone
			for(int i = 0, e = arr.length; e > i; ++i) {
				int j = i;
				int mask;
				
				switch(i % 5) {
				case 0:
					mask = 15;
					break;
				case 1:
					mask = 90;
					break;
				case 2:
					mask = 85;
					break;
				case 3:
					mask = 14;
					break;
				default:
					mask = 38;
					break;
				}				
				arr[j] = (char)(arr[j] ^ mask);
			}
			
			str = new String(arr);
			str = str.intern(); 

			switch(state) {
			case 0:
				messages[index] = str;
				str = "";
				state = 1;
				break;
			case 1:
				className = str;
				break decode;
			default:
				messages[index] = str;
				str = "";
				index = 1;
				state = 0;
				break;
			}
		}
		MESSAGES = messages;

        boolean b;
        
	    try {
	        Class<?> cls = Class.forName(className);
	        b = cls != null;
	    } catch (Exception ex) {
	        b = false;
	    }
        
	    HARDWARE_AVAILABLE = b;
	}
}
