package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961.
 */
class NFold {

	private final byte[] data;

	/** Folds the UTF-8 bytes of a string. */
	NFold(String s) {
		this(s.getBytes(StandardCharsets.UTF_8));
	}

	NFold(byte[] data) {
		this.data = data.clone();
	}

	/**
	 * Returns the n-fold of the input to size bytes: the input repeated to the least common
	 * multiple of both lengths, each copy rotated right by 13 bits more than the one before, cut
	 * into size-byte pieces added in ones' complement. An empty input folds to size zero bytes.
	 */
	byte[] fold(int size) {
		byte[] out = new byte[size];
		int len = data.length;
		if (len == 0) {
			return out;
		}
		int bits = len * 8;
		int lcm = len / gcd(len, size) * size;
		int[] sum = new int[size];
		for (int k = 0; k < lcm / len; k++) {
			int r = 13 * k % bits;
			for (int j = 0; j < len; j++) {
				int b = 0;
				for (int t = 0; t < 8; t++) {
					int src = ((j * 8 + t - r) % bits + bits) % bits;
					b = b << 1 | (data[src >> 3] >> (7 - (src & 7)) & 1);
				}
				sum[(k * len + j) % size] += b;
			}
		}
		int carry = 0;
		do {
			for (int i = size - 1; i >= 0; i--) {
				int v = sum[i] + carry;
				sum[i] = v & 0xFF;
				carry = v >>> 8;
			}
		} while (carry != 0);
		for (int i = 0; i < size; i++) {
			out[i] = (byte) sum[i];
		}
		return out;
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}
}
