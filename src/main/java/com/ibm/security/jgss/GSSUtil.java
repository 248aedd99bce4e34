package com.ibm.security.jgss;

/**
 * GSS-API behaviour switches.
 */
public class GSSUtil {

	public static boolean useMSInterop() {
		throw new UnsupportedOperationException();
	}

	public static boolean is2478Behavior() {
		throw new UnsupportedOperationException();
	}
}
