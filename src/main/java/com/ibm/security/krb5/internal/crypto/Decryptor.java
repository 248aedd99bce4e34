package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * Decrypts sealed GSS-API token bodies.
 */
public class Decryptor {

	public Decryptor() {
	}

	public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
			throws KrbApErrException, KrbCryptoException {
		throw new UnsupportedOperationException();
	}

	public byte[] decryptedData(byte[] data) {
		throw new UnsupportedOperationException();
	}
}
