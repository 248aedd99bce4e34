package com.ibm.security.jgss.mech.krb5;

/**
 * TODO
 */
class TokenParts2 {

	byte[] getSequenceNumber() {
		throw new UnsupportedOperationException();
	}

	byte[] getInitSeal() {
		throw new UnsupportedOperationException();
	}

	byte[] getTokenFlags() {
		throw new UnsupportedOperationException();
	}

	byte[] getChecksum() {
		throw new UnsupportedOperationException();
	}

	byte[] getHeader() {
		throw new UnsupportedOperationException();
	}

	byte[] getNextSeqNumber() {
		throw new UnsupportedOperationException();
	}

	byte[] getFlags() {
		throw new UnsupportedOperationException();
	}
}
