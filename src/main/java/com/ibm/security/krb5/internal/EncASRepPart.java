/*
 * Decodes the decrypted AS-REP part into public fields by dispatching on the explicit tag of each
 * element of the sequence. Tags 1, 3 and 12 are read past without decoding. Key [0] and sname [10]
 * are required, while flags, the times and caddr stay null when absent.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The decrypted part of an AS-REP: [APPLICATION 25] EncKDCRepPart (RFC 4120 section 5.4.2);
 * [APPLICATION 26] is accepted too, as some KDCs send it.
 */
public class EncASRepPart {

	public EncryptionKey key;
	public int nonce;
	public TicketFlags flags;
	public KerberosTime authtime, starttime, endtime, renewTill;
	public PrincipalName sname;
	public HostAddresses caddr;

	public EncASRepPart(DerValue encoding) throws KrbException, IOException {
		if (!encoding.isApplication((byte) 25) && !encoding.isApplication((byte) 26)) {
			throw new Asn1Exception(APReq.ASN1_BAD_ID);
		}
		Realm srealm = null;
		DerValue sn = null;
		for (DerValue f : new DerInputStream(encoding.getDataBytes()).getSequence(13)) {
			DerValue v = f.getData().getDerValue();
			switch (f.isContextSpecific() ? f.getTagNumber() : -1) {
			case 0: key = new EncryptionKey(v); break;
			// intValue keeps the low 32 bits, so a nonce sent as 4294967295 becomes -1, the same
			// int that KDCReqBody encoded with its unsigned mask.
			case 2: nonce = v.getBigInteger().intValue(); break;
			case 4: flags = new TicketFlags(v); break;
			case 5: authtime = new KerberosTime(v); break;
			case 6: starttime = new KerberosTime(v); break;
			case 7: endtime = new KerberosTime(v); break;
			case 8: renewTill = new KerberosTime(v); break;
			case 9: srealm = new Realm(v); break;
			case 10: sn = v; break;
			case 11: caddr = new HostAddresses(v); break;
			case 1: case 3: case 12: break;
			default: throw new Asn1Exception(APReq.ASN1_BAD_ID);
			}
		}
		if (key == null || sn == null) {
			throw new Asn1Exception(APReq.ASN1_BAD_ID);
		}
		// Built after the loop so that srealm [9] is known; it may be null.
		sname = new PrincipalName(sn, srealm);
	}
}
