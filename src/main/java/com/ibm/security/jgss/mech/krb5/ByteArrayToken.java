package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * TODO
 */
class ByteArrayToken extends Krb5Token3 {

	ByteArrayToken(int usage, MessageProp prop, int seqNum, boolean conf,
			EncryptionKey key, CryptoSuite suite) throws GSSException {
		throw new UnsupportedOperationException();
	}

	ByteArrayToken(int usage, byte[] token, int offset, int length, MessageProp prop,
			int seqNum, boolean conf, EncryptionKey key, CryptoSuite suite) throws GSSException {
		throw new UnsupportedOperationException();
	}

	Krb5Token decodeToken(byte[] token) throws GSSException {
		throw new UnsupportedOperationException();
	}

	byte[] getChecksum() throws GSSException {
		throw new UnsupportedOperationException();
	}

	byte[] encodeToken() throws GSSException {
		throw new UnsupportedOperationException();
	}

	Krb5Token newInstance() throws GSSException {
		throw new UnsupportedOperationException();
	}
}
