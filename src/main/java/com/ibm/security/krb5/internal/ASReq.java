/*
 * Builds an AS-REQ from optional pre-authentication data and a request body, and encodes it as
 * [APPLICATION 10] with pvno and msg-type at [1] and [2], as KDC-REQ numbers them. Every field is
 * wrapped through KDCReqBody.put.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_AS_REQ message (RFC 4120 section 5.4.1).
 */
public class ASReq {

	private final PAData[] paData;
	private final KDCReqBody body;

	public ASReq(PAData[] paData, KDCReqBody body) throws KrbException, IOException {
		this.paData = paData;
		this.body = body;
	}

	/** The nonce of the request body. */
	public int getNonce() {
		// Reads the body's package-private field directly.
		return body.nonce;
	}

	/** AS-REQ ::= [APPLICATION 10] KDC-REQ { pvno [1] 5, msg-type [2] 10, padata [3] OPTIONAL, req-body [4] } */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream f = new DerOutputStream();
		DerOutputStream i = new DerOutputStream();
		i.putInteger(5);
		KDCReqBody.put(f, 1, i.toByteArray());
		i = new DerOutputStream();
		i.putInteger(10);
		KDCReqBody.put(f, 2, i.toByteArray());
		// A null array omits [3]; an empty array still writes an empty SEQUENCE.
		if (paData != null) {
			DerOutputStream pa = new DerOutputStream();
			for (PAData p : paData) {
				pa.write(p.asn1Encode());
			}
			DerOutputStream seq = new DerOutputStream();
			seq.write(DerValue.tag_Sequence, pa);
			KDCReqBody.put(f, 3, seq.toByteArray());
		}
		KDCReqBody.put(f, 4, body.asn1Encode());
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_Sequence, f);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 10), seq);
		return out.toByteArray();
	}
}
