package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Makes random nonces.
 */
public class Nonce {

	private static final SecureRandom random = new SecureRandom();

	/** Returns a random non-negative nonce. */
	public static int value() {
		return random.nextInt() & 0x7FFFFFFF;
	}
}
