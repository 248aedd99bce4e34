package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * TODO
 */
class TempDirAction implements PrivilegedAction<String> {

	public String run() {
		throw new UnsupportedOperationException();
	}
}
