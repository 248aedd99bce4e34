package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * The KRB_ERROR message (RFC 4120 section 5.9.1).
 */
public class KRBError {

	public int errorCode;
	public String eText;
	public byte[] eData;

	public KRBError(byte[] data) throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	public PAData[] getPA() {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public KRBError(PrincipalName cname, PrincipalName sname, KerberosTime sTime, int suSec,
			int errorCode, String eText, byte[] eData) {
		throw new UnsupportedOperationException();
	}
}
