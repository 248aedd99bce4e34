package com.ibm.security.krb5.internal;

/**
 * The flags of a ticket (RFC 4120 TicketFlags), a 32-bit flag set.
 */
public class TicketFlags {

	public boolean match(LoginOptions options) {
		throw new UnsupportedOperationException();
	}
}
