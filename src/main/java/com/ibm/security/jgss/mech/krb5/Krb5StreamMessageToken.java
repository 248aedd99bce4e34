package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * TODO
 */
class Krb5StreamMessageToken extends Krb5MessageToken {

	Krb5StreamMessageToken(int usage, InputStream is, MessageProp prop, int seqNum,
			boolean conf, EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, null, 0, 0, prop, seqNum, conf, key, suite);
		throw new UnsupportedOperationException();
	}
}
