package com.ibm.security.krb5;

import com.ibm.security.util.DerValue;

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

	public EncryptedData(int eType, Integer kvno, byte[] cipher) {
		throw new UnsupportedOperationException();
	}

	public EncryptedData(DerValue encoding) throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	/** Decrypts with the key and key usage; a failed integrity check raises KrbApErrException(31). */
	public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
		throw new UnsupportedOperationException();
	}

	public int getEType() {
		throw new UnsupportedOperationException();
	}

	public Integer getKeyVersionNumber() {
		throw new UnsupportedOperationException();
	}
}
