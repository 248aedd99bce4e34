package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * Pre-authentication data (RFC 4120 PA-DATA).
 */
public class PAData {

	/**
	 * The salt and string-to-key parameters given for an etype.
	 */
	public static class SaltAndParams {
		public final String salt;
		public final byte[] params;

		public SaltAndParams(String salt, byte[] params) {
			this.salt = salt;
			this.params = params;
		}
	}

	public PAData(int type, byte[] value) {
		throw new UnsupportedOperationException();
	}

	public static int getPreferredEType(PAData[] pas, int defaultEType) throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	public static SaltAndParams getSaltAndParams(int eType, PAData[] pas) throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}
}
