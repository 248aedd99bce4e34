/*
 * Decodes an AS-REP by walking the fields of the KDC-REP sequence and dispatching on each explicit
 * tag number. Tags 0 and 1 are passed over, and any non-context-specific or unknown tag throws
 * ASN1_BAD_ID. Client name, ticket and enc-part are required; padata and crealm may stay null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_AS_REP message (RFC 4120 section 5.4.2): [APPLICATION 11] KDC-REP.
 */
public class ASRep {

	public final PAData[] pAData;
	public final PrincipalName cname;
	public final Ticket ticket;
	public final EncryptedData encPart;

	/** Decodes KDC-REP { pvno [0], msg-type [1], padata [2] OPTIONAL, crealm [3], cname [4], ticket [5], enc-part [6] }. */
	public ASRep(DerValue encoding) throws KrbException, IOException {
		if (!encoding.isApplication((byte) 11)) {
			throw new Asn1Exception(APReq.ASN1_BAD_ID);
		}
		PAData[] pa = null;
		Realm crealm = null;
		DerValue cn = null;
		Ticket t = null;
		EncryptedData e = null;
		for (DerValue f : new DerInputStream(encoding.getDataBytes()).getSequence(7)) {
			DerValue v = f.getData().getDerValue();
			// A field that is not context-specific maps to -1 and so to the default case; a
			// repeated tag overwrites the earlier value.
			switch (f.isContextSpecific() ? f.getTagNumber() : -1) {
			case 0: case 1: break;
			case 2: pa = PAData.parseSequence(v); break;
			case 3: crealm = new Realm(v); break;
			case 4: cn = v; break;
			case 5: t = new Ticket(v); break;
			case 6: e = new EncryptedData(v); break;
			default: throw new Asn1Exception(APReq.ASN1_BAD_ID);
			}
		}
		if (cn == null || t == null || e == null) {
			throw new Asn1Exception(APReq.ASN1_BAD_ID);
		}
		pAData = pa;
		// Built after the loop so the realm is known whichever order the fields came in; crealm
		// may be null here.
		cname = new PrincipalName(cn, crealm);
		ticket = t;
		encPart = e;
	}
}
