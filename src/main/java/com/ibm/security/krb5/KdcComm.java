package com.ibm.security.krb5;

import java.io.IOException;

/**
 * Sends a request to the KDC of a realm and returns its reply.
 */
class KdcComm {

	KdcComm(String realm) throws KrbException {
		throw new UnsupportedOperationException();
	}

	byte[] send(byte[] request) throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}
}
