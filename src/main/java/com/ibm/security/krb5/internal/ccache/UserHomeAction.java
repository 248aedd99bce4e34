package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * TODO
 */
class UserHomeAction implements PrivilegedAction<String> {

	public String run() {
		throw new UnsupportedOperationException();
	}
}
