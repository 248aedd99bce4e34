package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.TicketFlags;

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

	public Credentials(Ticket ticket, PrincipalName client, PrincipalName server,
			EncryptionKey sessionKey, TicketFlags flags, KerberosTime authTime,
			KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill,
			HostAddresses clientAddresses) {
		throw new UnsupportedOperationException();
	}

	public TicketFlags getFlags() {
		throw new UnsupportedOperationException();
	}

	public KerberosTime getAuthTime() {
		throw new UnsupportedOperationException();
	}

	public KerberosTime getStartTime() {
		throw new UnsupportedOperationException();
	}

	public KerberosTime getEndTime() {
		throw new UnsupportedOperationException();
	}

	public KerberosTime getRenewTill() {
		throw new UnsupportedOperationException();
	}

	public HostAddresses getClientAddresses() {
		throw new UnsupportedOperationException();
	}
}
