package com.ibm.security.jgss.mech.krb5;

/**
 * TODO
 */
class ParsedToken {

	ParsedToken(int signAlg, int sealAlg, byte[] header, byte[] seqBytes, byte[] checksum, byte[] data) {
		throw new UnsupportedOperationException();
	}

	int getTokenId() {
		throw new UnsupportedOperationException();
	}

	byte[] getHeader() {
		throw new UnsupportedOperationException();
	}

	byte[] getSeqNumBytes() {
		throw new UnsupportedOperationException();
	}

	byte[] getChecksum() {
		throw new UnsupportedOperationException();
	}

	byte[] getData() {
		throw new UnsupportedOperationException();
	}
}
