package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos ticket (RFC 4120 Ticket).
 */
public class Ticket {

	public Ticket(byte[] encoding) throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	public Ticket(DerValue encoding) throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}
}
