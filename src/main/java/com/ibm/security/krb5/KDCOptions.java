package com.ibm.security.krb5;

/**
 * The KDC options of a ticket request (RFC 4120 KDCOptions), a 32-bit flag set.
 */
public class KDCOptions {

	public KDCOptions() {
		throw new UnsupportedOperationException();
	}

	public boolean get(int index) {
		throw new UnsupportedOperationException();
	}
}
