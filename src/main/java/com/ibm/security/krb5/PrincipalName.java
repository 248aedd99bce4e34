/*
 * Represents a Kerberos principal as name components, a name type and a realm, parsed from
 * "a/b@REALM" text or from DER, and encoded back to either form. The realm lives outside the DER
 * form: decoding takes it from the caller and asn1Encode leaves it out. match, equals, hashCode
 * and getSalt use only the components and the realm, never the name type.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * A Kerberos principal name (RFC 4120 PrincipalName) with its realm.
 */
public class PrincipalName {

	private final int nameType;
	private final String[] nameStrings;
	private final Realm realm;

	/** The ticket-granting service krbtgt/r2@r1. */
	public static PrincipalName tgsService(String r1, String r2) throws KrbException {
		return new PrincipalName(new String[] { "krbtgt", r2 }, KRB_NT_SRV_INST, r1);
	}

	public Realm getRealm() {
		return realm;
	}

	public String getRealmAsString() {
		return getRealmString();
	}

	/**
	 * Null when the principal was built with no realm, through the array constructor with a null
	 * string or through decoding with a null Realm.
	 */
	public String getRealmString() {
		return realm == null ? null : realm.toString();
	}

	/** The default salt (RFC 4120 section 4): the realm followed by the name components. */
	public String getSalt() {
		// With realm R.ORG and components host and srv, the salt is "R.ORGhostsrv"; with no realm
		// it is just the components, joined with nothing between them.
		StringBuilder sb = new StringBuilder(realm == null ? "" : realm.toString());
		for (String s : nameStrings) {
			sb.append(s);
		}
		return sb.toString();
	}

	public String[] getNameStrings() {
		// A copy, so the caller cannot change this principal's components.
		return nameStrings.clone();
	}

	/** True when both have the same name components and realm; the name type is not compared. */
	public boolean match(PrincipalName other) {
		// Arrays.equals compares components in order, so host/a and a/host differ; two principals
		// that both lack a realm still match.
		return other != null && Arrays.equals(nameStrings, other.nameStrings)
				&& Objects.equals(realm, other.realm);
	}

	public static final int KRB_NT_UNKNOWN = 0;
	public static final int KRB_NT_PRINCIPAL = 1;
	public static final int KRB_NT_SRV_INST = 2;
	public static final int KRB_NT_SRV_HST = 3;

	/** Parses "a/b@REALM"; without a realm, the default realm of the configuration. */
	public PrincipalName(String name, int nameType) throws RealmException {
		// Only the final @ separates the realm, so "a@b@R" gives the single component "a@b" and
		// realm R.
		int at = name.lastIndexOf('@');
		String r = at < 0 ? null : name.substring(at + 1);
		if (r == null) {
			try {
				r = Config.getInstance().getDefaultRealm();
			} catch (RealmException e) {
				// A RealmException passes through unchanged; any other KrbException is rewrapped,
				// because this constructor declares only RealmException.
				throw e;
			} catch (KrbException e) {
				throw new RealmException(e.returnCode(), e.getMessage());
			}
		}
		this.nameType = nameType;
		// The -1 limit keeps empty components: "a//b" gives three with an empty middle one, and
		// "a/" gives "a" and "".
		this.nameStrings = (at < 0 ? name : name.substring(0, at)).split("/", -1);
		this.realm = new Realm(r);
	}

	public PrincipalName(String name) throws RealmException {
		this(name, KRB_NT_PRINCIPAL);
	}

	public PrincipalName(String[] nameStrings, int nameType, String realm) {
		this.nameType = nameType;
		this.nameStrings = nameStrings.clone();
		try {
			// A bad realm becomes an unchecked IllegalArgumentException, because this constructor
			// declares no checked exception.
			this.realm = realm == null ? null : new Realm(realm);
		} catch (RealmException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/** Decodes a PrincipalName; the realm comes from the enclosing message. */
	public PrincipalName(DerValue encoding, Realm realm) throws Asn1Exception, IOException {
		// Exactly the [0] name-type and [1] name-string fields must be present, in that order;
		// anything else is rejected before reading.
		DerValue[] fields = new DerInputStream(encoding.toByteArray()).getSequence(2);
		if (fields.length != 2 || !fields[0].isContextSpecific((byte) 0)
				|| !fields[1].isContextSpecific((byte) 1)) {
			throw new Asn1Exception(906);
		}
		nameType = fields[0].getData().getInteger();
		DerValue[] names = fields[1].getData().getSequence(2);
		nameStrings = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			nameStrings[i] = names[i].getGeneralString();
		}
		this.realm = realm;
	}

	/** PrincipalName ::= SEQUENCE { name-type [0] Int32, name-string [1] SEQUENCE OF KerberosString } */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream type = new DerOutputStream();
		type.putInteger(nameType);
		DerOutputStream names = new DerOutputStream();
		for (String s : nameStrings) {
			names.putGeneralString(s);
		}
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_Sequence, names);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), type);
		out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), seq);
		DerOutputStream result = new DerOutputStream();
		result.write(DerValue.tag_Sequence, out);
		return result.toByteArray();
	}

	public int getNameType() {
		return nameType;
	}

	public boolean equals(Object o) {
		return o instanceof PrincipalName && match((PrincipalName) o);
	}

	public int hashCode() {
		// Built from the same two fields that equals compares, leaving out the name type.
		return Arrays.hashCode(nameStrings) * 31 + Objects.hashCode(realm);
	}

	/** "a/b@REALM" */
	public String toString() {
		String name = String.join("/", nameStrings);
		// Without a realm the text has no @ part, so parsing it back with the string constructor
		// would add the configuration's default realm.
		return realm == null ? name : name + "@" + realm;
	}
}
