package com.ibm.security.krb5.internal;

/**
 * The ticket options a login asks for: a 32-bit flag set numbered as the
 * RFC 4120 ticket flags (1 forwardable, 3 proxiable, 8 renewable, ...).
 */
public class LoginOptions {

	private final boolean[] options = new boolean[32];

	/** Asks for flag i (0 to 31), or no longer. */
	public void set(int i, boolean value) {
		options[i] = value;
	}

	public boolean get(int i) {
		return options[i];
	}
}
