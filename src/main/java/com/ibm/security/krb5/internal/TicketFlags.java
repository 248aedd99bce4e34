package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The flags of a ticket (RFC 4120 TicketFlags), a 32-bit flag set.
 */
public class TicketFlags {

	public boolean match(LoginOptions options) {
		throw new UnsupportedOperationException();
	}

	public TicketFlags(boolean[] flags) {
		throw new UnsupportedOperationException();
	}

	public TicketFlags(DerValue encoding) throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public boolean[] toBooleanArray() {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}
}
