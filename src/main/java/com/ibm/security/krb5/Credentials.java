package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;

/**
 * The credentials obtained from a KDC: a ticket with its session key.
 */
public class Credentials {

	public PrincipalName getClient() {
		throw new UnsupportedOperationException();
	}

	public PrincipalName getServer() {
		throw new UnsupportedOperationException();
	}

	public EncryptionKey getSessionKey() {
		throw new UnsupportedOperationException();
	}

	public Ticket getTicket() {
		throw new UnsupportedOperationException();
	}
}
