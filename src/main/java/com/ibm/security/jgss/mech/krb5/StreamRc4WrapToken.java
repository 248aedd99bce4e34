package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A received RC4-HMAC MIC token read, framed, from a stream.
 */
class StreamRc4WrapToken extends ArrayRc4WrapToken {

	StreamRc4WrapToken(int usage, InputStream is, MessageProp prop, int seqNum,
			boolean initiator, EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, is, prop, seqNum, initiator, key, suite);
	}
}
