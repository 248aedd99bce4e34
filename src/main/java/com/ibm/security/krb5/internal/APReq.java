package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * The KRB_AP_REQ message (RFC 4120 section 5.5.1).
 */
public class APReq {

	public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
		throw new UnsupportedOperationException();
	}

	public APReq(byte[] data) throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}
}
