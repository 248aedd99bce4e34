/*
 * Encodes and decodes the AP-REQ and supplies the framing that APRep and KRBCred reuse: an
 * [APPLICATION msgType] SEQUENCE whose first two fields are pvno 5 and the message type, followed
 * by explicitly tagged fields numbered from [2]. Decoding goes through open, which checks the
 * framing and leaves the stream at the third field. It then goes through field, which must be
 * called with tags in rising order because each call consumes the next element. Encoding goes
 * through encode, which numbers its byte arrays [2], [3] and onward in argument order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB_AP_REQ message (RFC 4120 section 5.5.1).
 */
public class APReq {

	/** Asn1Exception code of a missing or unexpected tag. */
	static final int ASN1_BAD_ID = 906;
	/** KRB_AP_ERR_BADVERSION and KRB_AP_ERR_MSG_TYPE of RFC 4120 7.5.9. */
	static final int AP_ERR_BADVERSION = 39, AP_ERR_MSG_TYPE = 40;

	private final APOptions options;
	private final Ticket ticket;
	private final EncryptedData authenticator;

	public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
		this.options = options;
		this.ticket = ticket;
		this.authenticator = authenticator;
	}

	/**
	 * Fields are read strictly in order, so a missing or reordered field makes field throw
	 * ASN1_BAD_ID.
	 */
	public APReq(byte[] data) throws KrbException, IOException {
		DerInputStream in = open(data, 14);
		options = new APOptions(field(in, 2));
		ticket = new Ticket(field(in, 3));
		authenticator = new EncryptedData(field(in, 4));
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		// The three encodings become [2], [3] and [4] because encode numbers its arguments from 2.
		return encode(14, options.asn1Encode(), ticket.asn1Encode(), authenticator.asn1Encode());
	}

	/**
	 * Opens [APPLICATION msgType] SEQUENCE { pvno [0] 5, msg-type [1] msgType, ... }
	 * and returns the stream at its third field.
	 */
	static DerInputStream open(byte[] data, int msgType) throws KrbException, IOException {
		DerValue der = new DerValue(data);
		// An application tag of another number, or a primitive encoding, is rejected before the
		// sequence is read.
		if (!der.isApplication((byte) msgType) || !der.isConstructed()) {
			throw new Asn1Exception(ASN1_BAD_ID);
		}
		DerValue seq = der.data.getDerValue();
		if (seq.tag != DerValue.tag_Sequence) {
			throw new Asn1Exception(ASN1_BAD_ID);
		}
		// pvno is checked before msg-type, so a wrong version reports KRB_AP_ERR_BADVERSION (39)
		// even when the type is also wrong; either failure is a KrbApErrException rather than an
		// Asn1Exception.
		if (field(seq.data, 0).getInteger() != 5) {
			throw new KrbApErrException(AP_ERR_BADVERSION);
		}
		if (field(seq.data, 1).getInteger() != msgType) {
			throw new KrbApErrException(AP_ERR_MSG_TYPE);
		}
		// The stream has consumed [0] and [1], so the caller's next field call reads [2].
		return seq.data;
	}

	/** Reads the next field, which must carry the explicit tag [n], and returns its value. */
	static DerValue field(DerInputStream in, int n) throws Asn1Exception, IOException {
		// An exhausted stream means a required field is absent.
		if (in.atEnd()) {
			throw new Asn1Exception(ASN1_BAD_ID);
		}
		DerValue v = in.getDerValue();
		if (!v.isContextSpecific((byte) n) || !v.isConstructed()) {
			throw new Asn1Exception(ASN1_BAD_ID);
		}
		// Strips the explicit [n] wrapper and returns the inner value, e.g. the BIT STRING handed
		// to APOptions.
		return v.data.getDerValue();
	}

	/** Encodes [APPLICATION msgType] SEQUENCE { pvno [0] 5, msg-type [1] msgType, [2].. the fields }. */
	static byte[] encode(int msgType, byte[]... fields) throws IOException {
		DerOutputStream seq = new DerOutputStream();
		DerOutputStream n = new DerOutputStream();
		n.putInteger(5);
		seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), n);
		n = new DerOutputStream();
		n.putInteger(msgType);
		seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), n);
		// Example: APRep passes one field, written as [2]; APReq passes three, written as [2], [3]
		// and [4].
		for (int i = 0; i < fields.length; i++) {
			seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) (i + 2)), fields[i]);
		}
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, seq);
		DerOutputStream app = new DerOutputStream();
		app.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) msgType), out);
		return app.toByteArray();
	}
}
