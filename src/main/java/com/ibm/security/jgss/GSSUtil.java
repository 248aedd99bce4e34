package com.ibm.security.jgss;

/**
 * GSS-API behaviour switches, read from system properties on each call.
 */
public class GSSUtil {

	/** The system property that turns on Microsoft interoperability. */
	public static final String MS_INTEROP = "com.ibm.security.jgss.msinterop";

	/** The system property that turns on the RFC 2478 behaviour of the RC4 tokens. */
	public static final String RFC2478 = "com.ibm.security.jgss.rfc2478";

	/** True when Microsoft interoperability is on. */
	public static boolean useMSInterop() {
		return Boolean.getBoolean(MS_INTEROP);
	}

	/** True when the RFC 2478 behaviour is on. */
	public static boolean is2478Behavior() {
		return Boolean.getBoolean(RFC2478);
	}
}
