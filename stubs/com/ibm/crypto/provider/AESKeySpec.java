/*
 * A small working stand-in for the maker's class of this name, written from
 * its callers: it only checks the length of an AES key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * A 128, 192 or 256 bit AES key.
 */
public class AESKeySpec implements KeySpec {

	/**
	 * @param key the key bytes: 16, 24 or 32 of them
	 * @exception InvalidKeyException for any other length
	 */
	public AESKeySpec(byte[] key) throws InvalidKeyException {
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
			throw new InvalidKeyException("Invalid AES key length: "
					+ (key == null ? "null" : key.length + " bytes"));
		}
	}
}
