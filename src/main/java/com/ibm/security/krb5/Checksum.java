/*
 * Holds a Kerberos checksum type and value and DER-encodes them as the RFC 4120 Checksum sequence.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos checksum (RFC 4120 Checksum): a checksum type and its bytes.
 */
public class Checksum {

	private final int type;
	private final byte[] checksum;

	public Checksum(byte[] checksum, int checksumType) {
		// The array is copied, so later changes by the caller don't alter the encoded value; a
		// null array throws NullPointerException here.
		this.checksum = checksum.clone();
		this.type = checksumType;
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream t = new DerOutputStream();
		t.putInteger(type);
		DerOutputStream c = new DerOutputStream();
		c.putOctetString(checksum);
		DerOutputStream seq = new DerOutputStream();
		// Each field sits inside an explicit constructed context tag, [0] for the type and [1] for
		// the octets, and both are then wrapped in one SEQUENCE.
		seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), t);
		seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), c);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, seq);
		return out.toByteArray();
	}
}
