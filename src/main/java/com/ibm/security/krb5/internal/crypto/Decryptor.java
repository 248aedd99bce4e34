package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * Decrypts sealed GSS-API token bodies.
 */
public class Decryptor {

	private byte[] decrypted;

	/** Decrypts with the AES etype of the key's length (16 bytes: 17, 32 bytes: 18). */
	public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
			throws KrbApErrException, KrbCryptoException {
		if (key.length != 16 && key.length != 32) {
			throw new KrbCryptoException("No AES etype for a key of " + key.length + " bytes", true);
		}
		AesEType aes = new AesEType(key.length == 16 ? 17 : 18);
		aes.decrypt(cipher, key, ivec, usage);
		decrypted = aes.decryptedData(null);
	}

	/** Returns the plaintext of the last decrypt; the argument is ignored. */
	public byte[] decryptedData(byte[] data) {
		return decrypted;
	}
}
