/*
 * Builds the DER body of an encrypted-timestamp pre-authentication from the time captured at
 * construction, so encoding the same instance twice gives the same bytes.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The timestamp of the encrypted-timestamp pre-authentication (RFC 4120 PA-ENC-TS-ENC).
 */
public class PAEncTSEnc {

	private final KerberosTime time;

	/** The current time. */
	public PAEncTSEnc() {
		time = KerberosTime.now();
	}

	/** PA-ENC-TS-ENC ::= SEQUENCE { patimestamp [0] KerberosTime, pausec [1] Microseconds OPTIONAL } */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream usec = new DerOutputStream();
		// The microseconds come from the same KerberosTime as patimestamp, so both fields describe
		// one instant.
		usec.putInteger(time.getMicroSeconds());
		DerOutputStream f = new DerOutputStream();
		f.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), time.asn1Encode());
		f.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), usec);
		DerOutputStream out = new DerOutputStream();
		// The two tagged fields are wrapped last in the outer SEQUENCE.
		out.write(DerValue.tag_Sequence, f);
		return out.toByteArray();
	}
}
