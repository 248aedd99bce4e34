package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * TODO
 */
abstract class Krb5Token4 extends Krb5Token {

	static byte[] privacyFlags = { 2 };

	int type;
	byte[] tokenBytes;
	int sequenceNumber;
	boolean acceptor;

	Krb5Token4(int type, byte[] tokenBytes, MessageProp prop, int sequenceNumber, boolean acceptor, EncryptionKey key)
			throws GSSException {
		throw new UnsupportedOperationException();
	}

	abstract byte[] getPayload() throws GSSException;

	abstract byte[] wrap() throws GSSException;

	abstract Krb5Token unwrap() throws GSSException;

	byte[] encodeToken() throws GSSException {
		throw new UnsupportedOperationException();
	}

	Krb5Token newInstance() throws GSSException {
		throw new UnsupportedOperationException();
	}

	byte[] buildHeader() {
		throw new UnsupportedOperationException();
	}

	byte[] computeChecksum(byte[] header, byte[] data, int offset, int length, int usage,
			EncryptionKey key) throws GSSException {
		throw new UnsupportedOperationException();
	}

	ParsedToken2 parseToken(byte[] token) throws GSSException {
		throw new UnsupportedOperationException();
	}
}
