package com.ibm.security.krb5;

/**
 * A Kerberos checksum (RFC 4120 Checksum): a checksum type and its bytes.
 */
public class Checksum {

	public Checksum(byte[] checksum, int checksumType) {
		throw new UnsupportedOperationException();
	}
}
