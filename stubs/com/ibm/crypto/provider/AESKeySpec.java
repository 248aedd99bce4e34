/*
 * A small working stand-in for the maker's class of this name, written from
 * its callers: it only holds the bytes of an AES key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The bytes of a 128, 192 or 256 bit AES key.
 */
public class AESKeySpec implements KeySpec {

	private final byte[] key;

	/**
	 * @param key the key bytes (copied): 16, 24 or 32 of them
	 * @exception InvalidKeyException for any other length
	 */
	public AESKeySpec(byte[] key) throws InvalidKeyException {
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
			throw new InvalidKeyException("Invalid AES key length: "
					+ (key == null ? "null" : key.length + " bytes"));
		}
		this.key = key.clone();
	}

	/** Returns a copy of the key bytes. */
	public byte[] getKey() {
		return key.clone();
	}
}
