package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

/**
 * An encryption type: encryption, decryption and checksums with a key and key usage.
 */
public abstract class EType {

	/** Returns a new instance of an etype: 16 (DES3), 17 and 18 (AES); others raise KrbException(14). */
	public static EType getInstance(int eType) throws KrbException {
		switch (eType) {
		case 16:
			return new Des3EType();
		case 17:
		case 18:
			return new AesEType(eType);
		default:
			throw new KrbException(14);
		}
	}

	/** The configured default etypes of a setting that getInstance supports; {18, 17} if none is set. */
	public static int[] getDefaults(String configName) throws KrbException {
		int[] configured = Config.getInstance().getDefaultEtypes(configName);
		if (configured == null) {
			return new int[] { 18, 17 };
		}
		int[] etypes = Arrays.stream(configured).filter(e -> e >= 16 && e <= 18).toArray();
		if (etypes.length == 0) {
			throw new KrbException(14);
		}
		return etypes;
	}

	/** The default etypes for which one of the keys exists, in default order. */
	public static int[] getDefaults(String configName, EncryptionKey[] keys) throws KrbException {
		int[] etypes = Arrays.stream(getDefaults(configName))
				.filter(e -> EncryptionKey.findKey(e, keys) != null).toArray();
		if (etypes.length == 0) {
			throw new KrbException(14);
		}
		return etypes;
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
