package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the JGSS debug property.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

	public String run() {
		throw new UnsupportedOperationException();
	}
}
