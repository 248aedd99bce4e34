package com.ibm.security.krb5.internal.util;

/**
 * Facts about the platform the library runs on.
 */
class PlatformInfo {

	static boolean useAlternateCharset() {
		// no setting names an alternate charset: the standard one is used
		return false;
	}
}
