package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;

/**
 * The body of a KDC request (RFC 4120 KDC-REQ-BODY).
 */
public class KDCReqBody {

	public KDCReqBody(KDCOptions kdcOptions, PrincipalName cname, PrincipalName sname,
			KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce,
			int[] eType, HostAddresses addresses, EncryptedData encAuthorizationData,
			Ticket[] additionalTickets) {
		throw new UnsupportedOperationException();
	}
}
