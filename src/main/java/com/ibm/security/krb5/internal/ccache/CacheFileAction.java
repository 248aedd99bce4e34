package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * TODO
 */
class CacheFileAction implements PrivilegedAction<String> {

	CacheFileAction(FileCredentialCache cache) {
		throw new UnsupportedOperationException();
	}

	public String run() {
		throw new UnsupportedOperationException();
	}
}
