/*
 * A small working stand-in for the maker's class of this name, written from
 * its callers: it only turns bytes into hex dump text for debug output.
 */
package com.ibm.misc;

/**
 * Formats bytes as hex dump text.
 */
public class HexDumpEncoder {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Returns the bytes as two hex digits each, separated by spaces, on one
	 * line; "" for null.
	 */
	public String encode(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			hex(sb, data[i]);
		}
		return sb.toString();
	}

	/**
	 * Returns a multi-line dump: per line a 4-digit hex offset, up to 16
	 * hex bytes and their printable ASCII characters ('.' for others), each
	 * line ending in a newline; "" for null.
	 */
	public String encodeBuffer(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off < data.length; off += 16) {
			int n = Math.min(16, data.length - off);
			sb.append(String.format("%04X: ", off));
			for (int i = 0; i < 16; i++) {
				if (i < n) {
					hex(sb, data[off + i]);
					sb.append(' ');
				} else {
					sb.append("   ");
				}
				if (i == 7) {
					sb.append(' ');
				}
			}
			sb.append(' ');
			for (int i = 0; i < n; i++) {
				int c = data[off + i] & 0xFF;
				sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static void hex(StringBuilder sb, byte b) {
		sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
	}
}
