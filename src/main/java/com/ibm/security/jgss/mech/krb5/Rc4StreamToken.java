/*
 * Reads a received RC4-HMAC wrap token from an input stream and decodes it. The constructor only
 * stores the stream; newInstance accepts usage 2 only, reads one framed token with readMechToken
 * and passes its bytes to decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A received RC4-HMAC wrap token read, framed, from a stream.
 */
class Rc4StreamToken extends WrapToken2 {

	private InputStream stream;

	Rc4StreamToken(int usage, InputStream is, MessageProp prop, int seqNum,
			boolean initiator, EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, prop, seqNum, initiator, key, suite);
		// A null stream is rejected when the token is built, not at the later read.
		if (is == null) {
			throw new GSSException(GSSException.FAILURE, 0, "No input stream");
		}
		this.stream = is;
	}

	Krb5Token newInstance() throws GSSException {
		if (usage != 2) {
			throw new GSSException(GSSException.UNAVAILABLE, 0, "Only a received token is decoded");
		}
		return decodeToken(readMechToken(stream));
	}
}
