/*
 * Checks only the outer shape of a DER ticket: the APPLICATION 1 tag, four fields and tkt-vno 5.
 * It does not decode realm, sname or enc-part, and it keeps the bytes so asn1Encode returns them
 * unchanged.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos ticket (RFC 4120 Ticket); its encoding is kept as received.
 */
public class Ticket {

	private final byte[] encoding;

	public Ticket(byte[] encoding) throws KrbException, IOException {
		this(new DerValue(encoding));
	}

	/** Checks Ticket ::= [APPLICATION 1] SEQUENCE { tkt-vno [0] 5, realm [1], sname [2], enc-part [3] }. */
	public Ticket(DerValue encoding) throws KrbException, IOException {
		if (!encoding.isApplication((byte) 1)) {
			throw new Asn1Exception(APReq.ASN1_BAD_ID);
		}
		DerValue[] f = new DerInputStream(encoding.getDataBytes()).getSequence(4);
		// The length check rejects any field count other than four, whatever count getSequence was
		// given.
		if (f.length != 4 || !f[0].isContextSpecific((byte) 0) || f[0].getData().getInteger() != 5) {
			throw new Asn1Exception(APReq.ASN1_BAD_ID);
		}
		this.encoding = encoding.toByteArray();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		// A copy is returned, so callers cannot alter the stored encoding.
		return encoding.clone();
	}
}
