package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * An encryption type: encryption, decryption and checksums with a key and key usage.
 */
public abstract class EType {

	public static int[] getDefaults(String configName) throws KrbException {
		throw new UnsupportedOperationException();
	}

	public static int[] getDefaults(String configName, EncryptionKey[] keys) throws KrbException {
		throw new UnsupportedOperationException();
	}

	public abstract int eType();

	public abstract int confounderSize();

	public abstract int minimumPadSize();

	public abstract int blockSize();

	public abstract int checksumSize();

	public abstract int checksumType();

	public abstract int keyType();

	public abstract int keySize();

	public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException;

	public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException;

	public abstract byte[] decryptedData(byte[] data);
}
