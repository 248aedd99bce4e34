package com.ibm.security.krb5.internal;

/**
 * A Kerberos time (RFC 4120 KerberosTime) with microseconds.
 */
public class KerberosTime {

	public KerberosTime(long time) {
		throw new UnsupportedOperationException();
	}

	public static KerberosTime now() {
		throw new UnsupportedOperationException();
	}

	public long getTime() {
		throw new UnsupportedOperationException();
	}

	public int getMicroSeconds() {
		throw new UnsupportedOperationException();
	}
}
