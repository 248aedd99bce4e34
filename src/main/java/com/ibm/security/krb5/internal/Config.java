package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * The Kerberos configuration read from the krb5.conf file.
 */
public class Config {

	public static Config getInstance() throws KrbException {
		throw new UnsupportedOperationException();
	}

	public String getDefaultRealm() throws KrbException {
		throw new UnsupportedOperationException();
	}

	public boolean useAddresses() {
		throw new UnsupportedOperationException();
	}

	/** The etypes configured under the given name in [libdefaults], or null when none are. */
	public int[] getDefaultEtypes(String name) {
		throw new UnsupportedOperationException();
	}
}
