package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * A credential as kept in a credential cache.
 */
public class Credential {

	PrincipalName serverName;
	KerberosTime timestamp;
	TicketFlags flags;

	public Credential(Credentials creds) {
		throw new UnsupportedOperationException();
	}

	public Credentials toCredentials() {
		throw new UnsupportedOperationException();
	}
}
