package com.ibm.security.jgss.mech.krb5;

/**
 * TODO
 */
class Krb5Debug2 {

	static boolean on(int category) {
		throw new UnsupportedOperationException();
	}

	static void out(int category, String message) {
		throw new UnsupportedOperationException();
	}

	static void out(int category, byte[] data) {
		throw new UnsupportedOperationException();
	}
}
