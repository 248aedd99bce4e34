/*
 * Holds the fields of a KDC request body and encodes them as a SEQUENCE of explicitly tagged
 * fields [0] to [11] in rising order, omitting the optional ones that are null. The static put
 * helper, which writes one [n] wrapper, is shared with ASReq and KRBError.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The body of a KDC request (RFC 4120 KDC-REQ-BODY).
 */
public class KDCReqBody {

	private final KDCOptions kdcOptions;
	private final PrincipalName cname, sname;
	private final KerberosTime from, till, rtime;
	/**
	 * Package-private so that ASReq.getNonce can read it.
	 */
	final int nonce;
	private final int[] eType;
	private final HostAddresses addresses;
	private final EncryptedData encAuthorizationData;
	private final Ticket[] additionalTickets;

	public KDCReqBody(KDCOptions kdcOptions, PrincipalName cname, PrincipalName sname,
			KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce,
			int[] eType, HostAddresses addresses, EncryptedData encAuthorizationData,
			Ticket[] additionalTickets) {
		this.kdcOptions = kdcOptions;
		this.cname = cname;
		this.sname = sname;
		this.from = from;
		this.till = till;
		this.rtime = rtime;
		this.nonce = nonce;
		this.eType = eType;
		this.addresses = addresses;
		this.encAuthorizationData = encAuthorizationData;
		this.additionalTickets = additionalTickets;
	}

	/** KDC-REQ-BODY (RFC 4120 section 5.4.1); the realm is the client's, else the server's. */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream f = new DerOutputStream();
		put(f, 0, kdcOptions.asn1Encode());
		if (cname != null) {
			put(f, 1, cname.asn1Encode());
		}
		// The realm comes from cname when it has one, else from sname; in that case sname must be
		// non-null with a realm.
		put(f, 2, (cname != null && cname.getRealm() != null ? cname : sname).getRealm().asn1Encode());
		if (sname != null) {
			put(f, 3, sname.asn1Encode());
		}
		if (from != null) {
			put(f, 4, from.asn1Encode());
		}
		// till is required and is written without a null check.
		put(f, 5, till.asn1Encode());
		if (rtime != null) {
			put(f, 6, rtime.asn1Encode());
		}
		DerOutputStream n = new DerOutputStream();
		// Encoded as unsigned 32-bit: a negative nonce such as -2 becomes 4294967294.
		n.putInteger(BigInteger.valueOf(nonce & 0xFFFFFFFFL));
		put(f, 7, n.toByteArray());
		DerOutputStream e = new DerOutputStream();
		// eType must be non-null; an empty array writes an empty SEQUENCE.
		for (int t : eType) {
			e.putInteger(t);
		}
		DerOutputStream es = new DerOutputStream();
		es.write(DerValue.tag_Sequence, e);
		put(f, 8, es.toByteArray());
		if (addresses != null) {
			put(f, 9, addresses.asn1Encode());
		}
		if (encAuthorizationData != null) {
			put(f, 10, encAuthorizationData.asn1Encode());
		}
		// Null omits [11]; an empty array writes an empty SEQUENCE.
		if (additionalTickets != null) {
			DerOutputStream t = new DerOutputStream();
			for (Ticket tk : additionalTickets) {
				t.write(tk.asn1Encode());
			}
			DerOutputStream ts = new DerOutputStream();
			ts.write(DerValue.tag_Sequence, t);
			put(f, 11, ts.toByteArray());
		}
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, f);
		return out.toByteArray();
	}

	/** Writes [n] around an encoding. */
	static void put(DerOutputStream out, int n, byte[] inner) throws IOException {
		out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) n), inner);
	}
}
