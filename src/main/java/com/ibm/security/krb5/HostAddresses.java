package com.ibm.security.krb5;

import java.io.IOException;

/**
 * A list of host addresses (RFC 4120 HostAddresses).
 */
public class HostAddresses {

	public static HostAddresses getLocalAddresses() throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}
}
