package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The options of an AP-REQ (RFC 4120 APOptions), a 32-bit flag set.
 */
public class APOptions {

	private final boolean[] bits;

	/** Creates options with no flag set. */
	public APOptions() {
		bits = new boolean[32];
	}

	/** Reads the BIT STRING of an AP-REQ. */
	APOptions(DerValue encoding) throws IOException {
		boolean[] b = encoding.getUnalignedBitString();
		bits = new boolean[Math.max(32, b.length)];
		System.arraycopy(b, 0, bits, 0, b.length);
	}

	/** Sets a flag: 1 use-session-key, 2 mutual-required. */
	public void set(int index, boolean value) {
		bits[index] = value;
	}

	/** Returns the DER BIT STRING. */
	byte[] asn1Encode() throws IOException {
		DerOutputStream out = new DerOutputStream();
		out.putUnalignedBitString(bits);
		return out.toByteArray();
	}
}
