package com.ibm.security.krb5.internal.util;

/**
 * Facts about the platform the library runs on.
 */
class PlatformInfo {

	static boolean useAlternateCharset() {
		throw new UnsupportedOperationException();
	}
}
