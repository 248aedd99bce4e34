package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;

/**
 * The authenticator of an AP-REQ (RFC 4120 section 5.5.1).
 */
public class Authenticator {

	public Authenticator(PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
			EncryptionKey subKey, Integer seqNumber, byte[] authorizationData) {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}
}
