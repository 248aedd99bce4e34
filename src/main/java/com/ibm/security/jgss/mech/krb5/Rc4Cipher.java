package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

/**
 * TODO
 */
class Rc4Cipher {

	Rc4Cipher(EncryptionKey key, byte[] data, int usage) {
		throw new UnsupportedOperationException();
	}

	byte[] compute() {
		throw new UnsupportedOperationException();
	}
}
