package com.ibm.security.krb5.internal.crypto;

/**
 * Makes random confounders.
 */
public class ConfounderGenerator {

	public static byte[] generate(int size) {
		throw new UnsupportedOperationException();
	}
}
