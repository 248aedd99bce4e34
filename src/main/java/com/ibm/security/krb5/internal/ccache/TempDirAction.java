package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The directory of temporary files (the java.io.tmpdir property).
 */
class TempDirAction implements PrivilegedAction<String> {

	public String run() {
		return System.getProperty("java.io.tmpdir");
	}
}
