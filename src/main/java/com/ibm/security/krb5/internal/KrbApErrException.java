/*
 * Carries a KRB_AP_ERR code as a KrbException; APReq.open throws it with 39 or 40 for a wrong pvno
 * or message type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error (RFC 4120 KRB_AP_ERR_*).
 */
public class KrbApErrException extends KrbException {

	private static final long serialVersionUID = 1L;

	public KrbApErrException(int code) {
		super(code);
	}

	public KrbApErrException(int code, String s, Object[] propertyParams) {
		super(code, s, propertyParams);
	}
}
