package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug configuration, the system property named by {@link #PROPERTY}.
 */
class KrbConfigAction implements PrivilegedAction<String> {

	/** The name of the Kerberos debug property. */
	static final String PROPERTY = "com.ibm.security.krb5.debug";

	public String run() {
		return System.getProperty(PROPERTY);
	}
}
