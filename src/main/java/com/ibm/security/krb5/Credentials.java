/*
 * Holds, unchanged, the ticket, client and server names, session key, flags, times and client
 * addresses of a ticket; KrbAsRep builds one once it has decrypted a reply and checked its nonce.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.TicketFlags;

import com.ibm.security.krb5.internal.Ticket;

/**
 * The credentials obtained from a KDC: a ticket with its session key.
 */
public class Credentials {

	/**
	 * Every field is final and set only by the constructor; the getters return the stored objects
	 * themselves, not copies.
	 */
	private final Ticket ticket;
	private final PrincipalName client, server;
	private final EncryptionKey sessionKey;
	private final TicketFlags flags;
	private final KerberosTime authTime, startTime, endTime, renewTill;
	private final HostAddresses clientAddresses;

	public PrincipalName getClient() {
		return client;
	}

	public PrincipalName getServer() {
		return server;
	}

	/**
	 * Returns the stored key object, so calling destroy on it zeroes the key held here as well.
	 */
	public EncryptionKey getSessionKey() {
		return sessionKey;
	}

	public Ticket getTicket() {
		return ticket;
	}

	/**
	 * The arguments are stored as given, with no null checks and no copies.
	 */
	public Credentials(Ticket ticket, PrincipalName client, PrincipalName server,
			EncryptionKey sessionKey, TicketFlags flags, KerberosTime authTime,
			KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill,
			HostAddresses clientAddresses) {
		this.ticket = ticket;
		this.client = client;
		this.server = server;
		this.sessionKey = sessionKey;
		this.flags = flags;
		this.authTime = authTime;
		this.startTime = startTime;
		this.endTime = endTime;
		this.renewTill = renewTill;
		this.clientAddresses = clientAddresses;
	}

	public TicketFlags getFlags() {
		return flags;
	}

	public KerberosTime getAuthTime() {
		return authTime;
	}

	public KerberosTime getStartTime() {
		return startTime;
	}

	public KerberosTime getEndTime() {
		return endTime;
	}

	public KerberosTime getRenewTill() {
		return renewTill;
	}

	public HostAddresses getClientAddresses() {
		return clientAddresses;
	}
}
