package com.ibm.security.jgss.mech.krb5;

/**
 * TODO
 */
class CryptoSuite {

	CryptoSuite(int algorithm, int signAlg) {
		throw new UnsupportedOperationException();
	}

	int getAlgorithm() {
		throw new UnsupportedOperationException();
	}

	int getSignAlg() {
		throw new UnsupportedOperationException();
	}

	byte[] toBytes() {
		throw new UnsupportedOperationException();
	}

	byte[] getSignAlgBytes() {
		throw new UnsupportedOperationException();
	}

	byte[] getSealAlgBytes() {
		throw new UnsupportedOperationException();
	}

	static int fromBytes(byte[] b) {
		throw new UnsupportedOperationException();
	}

	static int readSignAlg(byte[] b) {
		throw new UnsupportedOperationException();
	}

	static int readSealAlg(byte[] b) {
		throw new UnsupportedOperationException();
	}
}
