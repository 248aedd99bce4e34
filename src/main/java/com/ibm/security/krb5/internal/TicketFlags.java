package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The flags of a ticket (RFC 4120 TicketFlags), a 32-bit flag set.
 */
public class TicketFlags {

	/** The flags, numbered as RFC 4120 numbers them (bit 0 first). */
	private final boolean[] flags = new boolean[32];

	/** True when the ticket has every flag the options ask for. */
	public boolean match(LoginOptions options) {
		for (int i = 0; i < flags.length; i++) {
			if (options.get(i) && !flags[i])
				return false;
		}
		return true;
	}

	/** Takes up to 32 flags, bit 0 first. */
	public TicketFlags(boolean[] flags) {
		System.arraycopy(flags, 0, this.flags, 0, Math.min(flags.length, 32));
	}

	/** Decodes the BIT STRING of a TicketFlags. */
	public TicketFlags(DerValue encoding) throws Asn1Exception, IOException {
		this(encoding.getUnalignedBitString());
	}

	public boolean[] toBooleanArray() {
		return flags.clone();
	}
}
