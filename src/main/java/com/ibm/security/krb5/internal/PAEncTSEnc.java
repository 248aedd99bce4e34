package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/**
 * The timestamp of the encrypted-timestamp pre-authentication (RFC 4120 PA-ENC-TS-ENC).
 */
public class PAEncTSEnc {

	public PAEncTSEnc() {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}
}
