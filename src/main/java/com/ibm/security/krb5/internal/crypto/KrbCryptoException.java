/*
 * Signals a failed cryptographic operation by handing the message and either a raw flag or message
 * parameters straight to KrbException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * An error in a cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

	private static final long serialVersionUID = 1L;

	public KrbCryptoException(String s, boolean raw) {
		super(s, raw);
	}

	public KrbCryptoException(String s, Object[] propertyParams) {
		super(s, propertyParams);
	}
}
