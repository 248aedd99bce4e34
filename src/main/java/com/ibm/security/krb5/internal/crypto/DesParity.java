package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the parity bits of DES keys.
 */
class DesParity {

	static void adjustParity(byte[] key, int offset) {
		throw new UnsupportedOperationException();
	}
}
