package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The home directory of the user (the user.home property).
 */
class UserHomeAction implements PrivilegedAction<String> {

	public String run() {
		return System.getProperty("user.home");
	}
}
