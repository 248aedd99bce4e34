package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An error in a realm name or its configuration.
 */
public class RealmException extends KrbException {

	private static final long serialVersionUID = 1L;

	public RealmException(int code, String message) {
		super(code, message, true);
	}
}
