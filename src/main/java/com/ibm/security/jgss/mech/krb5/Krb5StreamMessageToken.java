package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A received DES or DES3 MIC token read, framed, from a stream.
 */
class Krb5StreamMessageToken extends Krb5MessageToken {

	Krb5StreamMessageToken(int usage, InputStream is, MessageProp prop, int seqNum,
			boolean initiator, EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, is, prop, seqNum, initiator, key, suite);
	}
}
