package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;

/**
 * TODO
 */
class ChecksumCalculator {

	ChecksumCalculator(byte[] header, byte[] data, EncryptionKey key, boolean includeDataLen, int usage) {
		throw new UnsupportedOperationException();
	}

	byte[] calculate() throws GSSException {
		throw new UnsupportedOperationException();
	}
}
