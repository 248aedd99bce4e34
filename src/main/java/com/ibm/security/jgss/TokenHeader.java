package com.ibm.security.jgss;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The GSS-API initial context token framing of RFC 2743 section 3.1:
 * the mechanism OID followed by the mechanism token.
 */
public class TokenHeader {

	public TokenHeader(Oid mechanism, byte[] mechToken) {
		throw new UnsupportedOperationException();
	}

	public TokenHeader(byte[] token, boolean initial) throws GSSException {
		throw new UnsupportedOperationException();
	}

	public TokenHeader(InputStream is, boolean initial) throws GSSException, IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws GSSException {
		throw new UnsupportedOperationException();
	}

	public Oid getMechanism() {
		throw new UnsupportedOperationException();
	}

	public byte[] getMechToken() {
		throw new UnsupportedOperationException();
	}
}
