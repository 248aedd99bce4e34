package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the parity bits of DES keys.
 */
class DesParity {

	/** Sets the low bit of each of the 8 bytes at offset so that every byte has odd parity. */
	static void adjustParity(byte[] key, int offset) {
		for (int i = offset; i < offset + 8; i++) {
			int b = key[i] & 0xFE;
			key[i] = (byte) (b | (Integer.bitCount(b) & 1 ^ 1));
		}
	}
}
