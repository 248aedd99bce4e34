package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The default cache file: the KRB5CCNAME environment variable, or null.
 */
class DefaultCacheNameAction implements PrivilegedAction<String> {

	public String run() {
		return System.getenv("KRB5CCNAME");
	}
}
