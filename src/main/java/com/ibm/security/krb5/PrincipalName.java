package com.ibm.security.krb5;

import java.io.IOException;

/**
 * A Kerberos principal name (RFC 4120 PrincipalName) with its realm.
 */
public class PrincipalName {

	public static PrincipalName tgsService(String r1, String r2) throws KrbException {
		throw new UnsupportedOperationException();
	}

	public Realm getRealm() {
		throw new UnsupportedOperationException();
	}

	public String getRealmAsString() {
		throw new UnsupportedOperationException();
	}

	public String getRealmString() {
		throw new UnsupportedOperationException();
	}

	public String getSalt() {
		throw new UnsupportedOperationException();
	}

	public String[] getNameStrings() {
		throw new UnsupportedOperationException();
	}

	public boolean match(PrincipalName other) {
		throw new UnsupportedOperationException();
	}
}
