package com.ibm.security.krb5.internal;

/**
 * Kerberos constants.
 */
public class Krb5 {

	public static String getErrorMessageKey(int code) {
		throw new UnsupportedOperationException();
	}
}
