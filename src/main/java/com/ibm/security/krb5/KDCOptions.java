package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The KDC options of a ticket request (RFC 4120 KDCOptions), a 32-bit flag set.
 */
public class KDCOptions {

	private final boolean[] bits = new boolean[32];

	public boolean get(int index) {
		return bits[index];
	}

	public void set(int index, boolean value) {
		bits[index] = value;
	}

	/** The KerberosFlags BIT STRING. */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream out = new DerOutputStream();
		out.putUnalignedBitString(bits);
		return out.toByteArray();
	}
}
