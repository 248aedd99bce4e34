package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourHelper;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * Derives an RC4 key of RFC 4757: HMAC-MD5(HMAC-MD5(key, usage as 4 bytes LE), data).
 */
class Rc4Cipher {

	private final EncryptionKey key;
	private final byte[] data;
	private final int usage;

	Rc4Cipher(EncryptionKey key, byte[] data, int usage) {
		this.key = key;
		this.data = data;
		this.usage = usage;
	}

	/** Returns the 16-byte derived key. */
	byte[] compute() throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacMD5");
		return ArcFourHelper.hmac(mac, ArcFourHelper.hmac(mac, key.getBytes(), ArcFourHelper.intToBytes(usage)), data);
	}
}
