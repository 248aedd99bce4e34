package com.ibm.security.krb5.internal.crypto;

/**
 * Makes random nonces.
 */
public class Nonce {

	public static int value() {
		throw new UnsupportedOperationException();
	}
}
