package com.ibm.security.jgss.mech.krb5;

/**
 * TODO
 */
class ChecksumResult extends TokenParts2 {

	ChecksumResult(int etype, byte[] header, byte[] seqBytes, byte[] checksum, byte[] flags) {
		throw new UnsupportedOperationException();
	}
}
