package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * A credential as kept in a credential cache.
 */
public class Credential {

	PrincipalName clientName;
	PrincipalName serverName;
	EncryptionKey key;
	/** The auth time: of two credentials for one service the newer replaces the older. */
	KerberosTime timestamp;
	/** Optional (null): the start and renew-till times. */
	KerberosTime startTime, endTime, renewTill;
	boolean isSKey;
	TicketFlags flags;
	/** Null when the credential has no addresses. */
	HostAddresses addresses;
	/** The authorization data: types and contents. */
	int[] authTypes = new int[0];
	byte[][] authData = new byte[0][];
	Ticket ticket;
	/** Null when there is none. */
	Ticket secondTicket;

	Credential() {
	}

	public Credential(Credentials creds) {
		clientName = creds.getClient();
		serverName = creds.getServer();
		key = creds.getSessionKey();
		timestamp = creds.getAuthTime();
		startTime = creds.getStartTime();
		endTime = creds.getEndTime();
		renewTill = creds.getRenewTill();
		flags = creds.getFlags();
		addresses = creds.getClientAddresses();
		ticket = creds.getTicket();
	}
}
