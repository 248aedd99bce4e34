package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug configuration.
 */
class KrbConfigAction implements PrivilegedAction<String> {

	public String run() {
		throw new UnsupportedOperationException();
	}
}
