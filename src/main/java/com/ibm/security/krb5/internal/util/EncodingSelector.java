package com.ibm.security.krb5.internal.util;

/**
 * Chooses the encoding of strings turned into key material.
 */
public class EncodingSelector {

	public static boolean usesFirstEncoding() {
		throw new UnsupportedOperationException();
	}
}
