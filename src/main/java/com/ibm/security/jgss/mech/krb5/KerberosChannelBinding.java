package com.ibm.security.jgss.mech.krb5;

import org.ietf.jgss.GSSException;

/**
 * TODO
 */
class KerberosChannelBinding {

	static byte[] zeroHash() {
		throw new UnsupportedOperationException();
	}

	byte[] computeHash() throws GSSException {
		throw new UnsupportedOperationException();
	}

	byte[] encode() throws GSSException {
		throw new UnsupportedOperationException();
	}
}
