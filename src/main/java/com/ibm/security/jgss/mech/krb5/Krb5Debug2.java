package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

/**
 * A static front for the debug instance of the Kerberos tokens.
 */
class Krb5Debug2 {

	private static final Debug debug = Krb5Token.debug;

	static boolean on(int category) {
		return debug.on(category);
	}

	static void out(int category, String message) {
		debug.out(category, message);
	}

	static void out(int category, byte[] data) {
		debug.out(category, data);
	}
}
