package com.ibm.security.krb5;

import com.ibm.security.util.DerValue;

import java.io.IOException;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name.
 */
public class Realm {

	public Realm(String name) throws RealmException {
		throw new UnsupportedOperationException();
	}

	public Realm(DerValue encoding) throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public String toString() {
		throw new UnsupportedOperationException();
	}
}
