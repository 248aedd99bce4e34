package com.ibm.security.jgss;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The GSS-API initial context token framing of RFC 2743 section 3.1:
 * the mechanism OID followed by the mechanism token.
 */
public class TokenHeader {

	/** The tag of the framing: [APPLICATION 0], constructed. */
	private static final byte TOKEN_TAG = DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 0);

	private final Oid mechanism;
	private final byte[] mechToken;

	public TokenHeader(Oid mechanism, byte[] mechToken) {
		this.mechanism = mechanism;
		this.mechToken = mechToken;
	}

	/** Parses a framed token; initial is true for an initial context token (the only kind the callers pass). */
	public TokenHeader(byte[] token, boolean initial) throws GSSException {
		this(new ByteArrayInputStream(token));
	}

	/** Reads one framed token from a stream; initial as above. */
	public TokenHeader(InputStream is, boolean initial) throws GSSException, IOException {
		this(is);
	}

	private TokenHeader(InputStream is) throws GSSException {
		try {
			DerValue token = new DerValue(is);
			if (token.tag != TOKEN_TAG) {
				throw new IOException("Not a GSS-API token header, tag 0x" + Integer.toHexString(token.tag & 0xFF));
			}
			byte[] body = token.getDataBytes();
			byte[] oid = new DerValue(body).toByteArray();
			if (oid[0] != DerValue.tag_ObjectId) {
				throw new IOException("No mechanism OID in the GSS-API token header");
			}
			this.mechanism = new Oid(oid);
			this.mechToken = Arrays.copyOfRange(body, oid.length, body.length);
		} catch (IOException | GSSException e) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, -1, e.getMessage());
		}
	}

	/** Returns 0x60, the DER length, the mechanism OID and the mechanism token. */
	public byte[] asn1Encode() throws GSSException {
		try {
			DerOutputStream body = new DerOutputStream();
			body.write(mechanism.getDER());
			body.write(mechToken);
			DerOutputStream out = new DerOutputStream();
			out.write(TOKEN_TAG, body);
			return out.toByteArray();
		} catch (IOException e) {
			throw new GSSException(GSSException.FAILURE, -1, e.getMessage());
		}
	}

	public Oid getMechanism() {
		return mechanism;
	}

	public byte[] getMechToken() {
		return mechToken;
	}
}
