package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Makes random confounders.
 */
public class ConfounderGenerator {

	private static final SecureRandom random = new SecureRandom();

	/** Returns size random bytes. */
	public static byte[] generate(int size) {
		byte[] b = new byte[size];
		random.nextBytes(b);
		return b;
	}
}
