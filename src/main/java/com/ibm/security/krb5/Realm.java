/*
 * Holds a realm name, which is compared, hashed and printed as the plain string and DER-encoded as
 * a GeneralString.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name.
 */
public class Realm {

	private final String name;

	public Realm(String name) throws RealmException {
		// Null and empty names are rejected with code 601, so equals and hashCode never meet a
		// null name built by this constructor.
		if (name == null || name.isEmpty()) {
			throw new RealmException(601, "Empty realm name");
		}
		this.name = name;
	}

	/** Decodes a KerberosString. */
	public Realm(DerValue encoding) throws Asn1Exception, IOException {
		name = encoding.getGeneralString();
	}

	/** The KerberosString (GeneralString). */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream out = new DerOutputStream();
		out.putGeneralString(name);
		return out.toByteArray();
	}

	public boolean equals(Object o) {
		return o instanceof Realm && ((Realm) o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
