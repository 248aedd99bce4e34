package com.ibm.security.krb5;

import java.io.IOException;

/**
 * Kerberos encrypted data (RFC 4120 EncryptedData).
 */
public class EncryptedData {

	public EncryptedData(EncryptionKey key, byte[] plainText, int usage)
			throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	public EncryptedData(EncryptionKey key, byte[] plainText, byte[] ivec, int usage)
			throws KrbException {
		throw new UnsupportedOperationException();
	}

	public byte[] getBytes() {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public static boolean isDesEncType(int eType) {
		throw new UnsupportedOperationException();
	}

	public static boolean isRc4HMacEncType(int eType) {
		throw new UnsupportedOperationException();
	}
}
