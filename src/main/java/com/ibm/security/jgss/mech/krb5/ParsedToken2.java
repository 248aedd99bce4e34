package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * A received RFC 4121 wrap token split into its fields, under the getter names of both of its readers.
 */
class ParsedToken2 {

	/** The length of the token header. */
	private static final int HEADER_LENGTH = 16;

	private final byte[] flags;
	private final byte[] body;
	private final byte[] checksumHeader;
	private final byte[] sequence;
	private final int checksumLength;
	private final boolean sealed;

	/** Splits a wrap token: TOK_ID 05 04, flags, filler, EC, RRC, sequence number, then the body. */
	ParsedToken2(byte[] token, int sealedFlag) throws GSSException {
		if (token == null || token.length < HEADER_LENGTH || token[0] != 5 || token[1] != 4) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		}
		flags = new byte[] { token[2] };
		sealed = (token[2] & sealedFlag) == sealedFlag;
		checksumLength = (token[4] & 0xFF) << 8 | token[5] & 0xFF;
		checksumHeader = Arrays.copyOf(token, HEADER_LENGTH);
		Arrays.fill(checksumHeader, 4, 8, (byte) 0);
		sequence = Arrays.copyOfRange(token, 8, HEADER_LENGTH);
		body = Arrays.copyOfRange(token, HEADER_LENGTH, token.length);
	}

	/** Returns the flags, in byte 0. */
	byte[] getTokenHeader() {
		return flags;
	}

	/** Returns the bytes after the header. */
	byte[] getBody() {
		return body;
	}

	boolean isSealed() {
		return sealed;
	}

	/** Returns the header as the checksum covers it: EC and RRC zero. */
	byte[] getChecksumHeader() {
		return checksumHeader;
	}

	/** Returns the EC field: the length of the checksum of an unsealed token. */
	int getChecksumLength() {
		return checksumLength;
	}

	/** Returns the 8-byte sequence number field. */
	byte[] getSequenceBytes() {
		return sequence;
	}
}
