package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the JGSS debug property, the system property named by {@link #PROPERTY}.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

	/** The name of the JGSS debug property. */
	static final String PROPERTY = "com.ibm.security.jgss.debug";

	public String run() {
		return System.getProperty(PROPERTY);
	}
}
