package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The file of a cache that destroy() may delete: the cache path, or null
 * when no cache file was opened or created.
 */
class CacheFileAction implements PrivilegedAction<String> {

	private final FileCredentialCache cache;

	CacheFileAction(FileCredentialCache cache) {
		this.cache = cache;
	}

	public String run() {
		return cache.getCachePath();
	}
}
