package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

/**
 * TODO
 */
class KeyedChecksum {

	KeyedChecksum(boolean initiator, byte[] checksum, EncryptionKey key) {
		throw new UnsupportedOperationException();
	}

	byte[] compute(int seqNum) {
		throw new UnsupportedOperationException();
	}

	int compute(byte[] seqBytes) {
		throw new UnsupportedOperationException();
	}
}
