package com.ibm.security.krb5;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos checksum (RFC 4120 Checksum): a checksum type and its bytes.
 */
public class Checksum {

	public Checksum(byte[] checksum, int checksumType) {
		throw new UnsupportedOperationException();
	}

	public Checksum(DerValue encoding) throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public int getType() {
		throw new UnsupportedOperationException();
	}

	public byte[] getBytes() {
		throw new UnsupportedOperationException();
	}
}
