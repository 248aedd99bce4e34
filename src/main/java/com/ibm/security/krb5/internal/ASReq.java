package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * The KRB_AS_REQ message (RFC 4120 section 5.4.1).
 */
public class ASReq {

	public ASReq(PAData[] paData, KDCReqBody body) throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}
}
