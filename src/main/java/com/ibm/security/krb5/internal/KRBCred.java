/*
 * Checks a KRB-CRED through the shared APReq framing, decoding each ticket and the enc-part only
 * to validate them, then keeps the DER bytes of the whole message.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_CRED message (RFC 4120 section 5.8.1).
 */
public class KRBCred {

	private final byte[] encoding;

	/** Parses [APPLICATION 22] SEQUENCE { pvno, msg-type, tickets [2] SEQUENCE OF Ticket, enc-part [3] }. */
	public KRBCred(byte[] data) throws KrbException, IOException {
		DerInputStream in = APReq.open(data, 22);
		DerValue tickets = APReq.field(in, 2);
		if (tickets.tag != DerValue.tag_SequenceOf) {
			throw new Asn1Exception(APReq.ASN1_BAD_ID);
		}
		// Each ticket is decoded and discarded; a malformed one throws and aborts the parse.
		while (!tickets.data.atEnd()) {
			new Ticket(tickets.data.getDerValue());
		}
		new EncryptedData(APReq.field(in, 3));
		encoding = new DerValue(data).toByteArray();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		// Returns a copy so callers cannot change the stored bytes.
		return encoding.clone();
	}
}
