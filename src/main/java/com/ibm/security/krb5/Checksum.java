package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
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
		this.checksum = checksum.clone();
		this.type = checksumType;
	}

	/** Parses Checksum ::= SEQUENCE { cksumtype [0] Int32, checksum [1] OCTET STRING }. */
	public Checksum(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence) {
			throw new Asn1Exception(906);
		}
		DerInputStream in = encoding.getData();
		type = EncryptionKey.field(in, 0).getInteger();
		checksum = EncryptionKey.field(in, 1).getOctetString();
		if (in.available() > 0) {
			throw new Asn1Exception(906);
		}
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream t = new DerOutputStream();
		t.putInteger(type);
		DerOutputStream c = new DerOutputStream();
		c.putOctetString(checksum);
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), t);
		seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), c);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, seq);
		return out.toByteArray();
	}

	public int getType() {
		return type;
	}

	public byte[] getBytes() {
		return checksum.clone();
	}
}
