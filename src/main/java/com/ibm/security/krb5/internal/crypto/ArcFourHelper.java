package com.ibm.security.krb5.internal.crypto;

import javax.crypto.Mac;

/**
 * RC4-HMAC helpers (RFC 4757).
 */
public class ArcFourHelper {

	public static final byte[] SIGNING_CONSTANT = null;

	public static byte[] crypt(byte[] key, byte[] data, int offset, int length, boolean encrypt) {
		throw new UnsupportedOperationException();
	}

	public static byte[] hmac(Mac mac, byte[] key, byte[] data) {
		throw new UnsupportedOperationException();
	}

	public static byte[] intToBytes(int value) {
		throw new UnsupportedOperationException();
	}
}
