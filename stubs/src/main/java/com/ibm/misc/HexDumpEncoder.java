/*
 * Stand-in for the maker's hex dump encoder (outside code): 16 bytes a line, as offset,
 * hexadecimal bytes and printable characters.
 */
package com.ibm.misc;

public class HexDumpEncoder {

	public HexDumpEncoder() {
	}

	public String encodeBuffer(byte[] data) {
		StringBuilder dump = new StringBuilder();
		for (int line = 0; line < data.length; line += 16) {
			StringBuilder text = new StringBuilder();
			dump.append(String.format("%04X: ", line));
			for (int i = line; i < line + 16; i++) {
				if (i < data.length) {
					dump.append(String.format("%02X ", data[i] & 0xff));
					text.append(data[i] >= 0x20 && data[i] < 0x7f ? (char) data[i] : '.');
				} else {
					dump.append("   ");
				}
			}
			dump.append(' ').append(text).append('\n');
		}
		return dump.toString();
	}
}
