package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * The KRB_AP_REP message (RFC 4120 section 5.5.2).
 */
public class APRep {

	public APRep(byte[] data) throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}
}
