package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The name of the user (the user.name property).
 */
class UserNameAction implements PrivilegedAction<String> {

	public String run() {
		return System.getProperty("user.name");
	}
}
