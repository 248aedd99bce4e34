package com.ibm.security.jgss.mech.krb5;

/**
 * TODO
 */
class TokenParts {

	TokenParts(int algorithm, byte[] header, byte[] seqBytes, byte[] checksum) {
		throw new UnsupportedOperationException();
	}
}
