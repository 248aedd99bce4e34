package com.ibm.security.krb5.internal.crypto;

/**
 * The n-fold operation of RFC 3961.
 */
class NFold {

	NFold(String s) {
		throw new UnsupportedOperationException();
	}

	NFold(byte[] data) {
		throw new UnsupportedOperationException();
	}

	byte[] fold(int size) {
		throw new UnsupportedOperationException();
	}
}
