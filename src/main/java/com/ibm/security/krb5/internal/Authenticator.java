/*
 * Holds the fields of an AP-REQ authenticator and encodes them as an [APPLICATION 2] SEQUENCE with
 * explicit tags [0] to [8] in rising order. Optional fields are written only when non-null, and
 * the client realm is taken from cname rather than stored separately.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The authenticator of an AP-REQ (RFC 4120 section 5.5.1).
 */
public class Authenticator {

	private final PrincipalName cname;
	private final Checksum cksum;
	private final int cusec;
	private final KerberosTime ctime;
	private final EncryptionKey subKey;
	/**
	 * Boxed so that null can mean no sequence number, which a plain int could not express.
	 */
	private final Integer seqNumber;
	private final byte[] authorizationData;

	/** Creates an authenticator; cksum, subKey, seqNumber and the encoded AuthorizationData may be null. */
	public Authenticator(PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
			EncryptionKey subKey, Integer seqNumber, byte[] authorizationData) {
		this.cname = cname;
		this.cksum = cksum;
		this.cusec = cusec;
		this.ctime = ctime;
		this.subKey = subKey;
		this.seqNumber = seqNumber;
		this.authorizationData = authorizationData;
	}

	/** Returns the [APPLICATION 2] encoding; the client realm comes from cname. */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		// The realm is required at [1], so a name without one is rejected before any output is
		// built.
		if (cname.getRealm() == null) {
			throw new Asn1Exception(APReq.ASN1_BAD_ID);
		}
		DerOutputStream seq = new DerOutputStream();
		DerOutputStream n = new DerOutputStream();
		n.putInteger(5);
		put(seq, 0, n.toByteArray());
		put(seq, 1, cname.getRealm().asn1Encode());
		put(seq, 2, cname.asn1Encode());
		if (cksum != null) {
			put(seq, 3, cksum.asn1Encode());
		}
		n = new DerOutputStream();
		n.putInteger(cusec);
		put(seq, 4, n.toByteArray());
		put(seq, 5, ctime.asn1Encode());
		if (subKey != null) {
			put(seq, 6, subKey.asn1Encode());
		}
		if (seqNumber != null) {
			n = new DerOutputStream();
			// The mask encodes the number as unsigned 32-bit, e.g. -1 becomes 4294967295 rather
			// than a negative INTEGER.
			n.putInteger(BigInteger.valueOf(seqNumber & 0xFFFFFFFFL));
			put(seq, 7, n.toByteArray());
		}
		if (authorizationData != null) {
			// The AuthorizationData is already encoded and is written as-is inside [8].
			put(seq, 8, authorizationData);
		}
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, seq);
		DerOutputStream app = new DerOutputStream();
		app.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 2), out);
		return app.toByteArray();
	}

	private static void put(DerOutputStream seq, int n, byte[] value) throws IOException {
		seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) n), value);
	}
}
