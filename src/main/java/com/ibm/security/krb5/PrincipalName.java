package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerValue;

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

	public static final int KRB_NT_UNKNOWN = 0;
	public static final int KRB_NT_PRINCIPAL = 1;
	public static final int KRB_NT_SRV_INST = 2;
	public static final int KRB_NT_SRV_HST = 3;

	/** Parses "a/b@REALM"; without a realm, the default realm of the configuration. */
	public PrincipalName(String name, int nameType) throws RealmException {
		throw new UnsupportedOperationException();
	}

	public PrincipalName(String name) throws RealmException {
		throw new UnsupportedOperationException();
	}

	public PrincipalName(String[] nameStrings, int nameType, String realm) {
		throw new UnsupportedOperationException();
	}

	/** Decodes a PrincipalName; the realm comes from the enclosing message. */
	public PrincipalName(DerValue encoding, Realm realm) throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public int getNameType() {
		throw new UnsupportedOperationException();
	}

	/** "a/b@REALM" */
	public String toString() {
		throw new UnsupportedOperationException();
	}
}
