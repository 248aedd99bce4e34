package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name.
 */
public class Realm {

	public Realm(String name) throws RealmException {
		throw new UnsupportedOperationException();
	}
}
