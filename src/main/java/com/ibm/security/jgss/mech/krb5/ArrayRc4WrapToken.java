package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * TODO
 */
class ArrayRc4WrapToken extends Krb5WrapToken {

	ArrayRc4WrapToken(int usage, byte[] token, int offset, int length, MessageProp prop, int seqNum,
			boolean conf, EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, prop, seqNum, conf, key, suite);
		throw new UnsupportedOperationException();
	}

	void update(byte[] data, int offset, int length) throws GSSException {
		throw new UnsupportedOperationException();
	}

	byte[] encode() throws GSSException {
		throw new UnsupportedOperationException();
	}

	byte[] encodeToken() throws GSSException {
		throw new UnsupportedOperationException();
	}

	Krb5Token newInstance() throws GSSException {
		throw new UnsupportedOperationException();
	}
}
