package com.ibm.security.jgss.mech.krb5;

/**
 * TODO
 */
class ParsedToken2 {

	byte[] getTokenHeader() {
		throw new UnsupportedOperationException();
	}

	byte[] getToken() {
		throw new UnsupportedOperationException();
	}

	byte[] getBody() {
		throw new UnsupportedOperationException();
	}

	byte[] getEncrypted() {
		throw new UnsupportedOperationException();
	}

	boolean isSealed() {
		throw new UnsupportedOperationException();
	}

	boolean isPrivacy() {
		throw new UnsupportedOperationException();
	}

	byte[] getChecksumHeader() {
		throw new UnsupportedOperationException();
	}

	byte[] getHeader() {
		throw new UnsupportedOperationException();
	}

	int getChecksumLength() {
		throw new UnsupportedOperationException();
	}

	byte[] getSequenceBytes() {
		throw new UnsupportedOperationException();
	}
}
