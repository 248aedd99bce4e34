package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos time (RFC 4120 KerberosTime) with microseconds.
 */
public class KerberosTime {

	public KerberosTime(long time) {
		throw new UnsupportedOperationException();
	}

	public static KerberosTime now() {
		throw new UnsupportedOperationException();
	}

	public long getTime() {
		throw new UnsupportedOperationException();
	}

	public int getMicroSeconds() {
		throw new UnsupportedOperationException();
	}

	public KerberosTime(DerValue encoding) throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}
}
