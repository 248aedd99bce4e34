package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4-HMAC helpers (RFC 4757).
 */
public class ArcFourHelper {

	/** The constant Ksign is derived with: "signaturekey" and its terminating zero byte (RFC 4757 7.2). */
	public static final byte[] SIGNING_CONSTANT = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

	/** RC4-enciphers (encrypt true) or deciphers length bytes of data from offset with the key. */
	public static byte[] crypt(byte[] key, byte[] data, int offset, int length, boolean encrypt)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return cipher.doFinal(data, offset, length);
	}

	/** Initialises mac with the key and returns the MAC of data. */
	public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
		mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
		return mac.doFinal(data);
	}

	/** The 4 bytes of value, least significant first, as RFC 4757 encodes key usage numbers. */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}
}
