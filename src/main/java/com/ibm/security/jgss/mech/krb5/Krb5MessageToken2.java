package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RFC 4121 wrap tokens of Krb5WrapToken2: type 1 is wrapped, type 2 is a
 * received token to unwrap, type 3 holds the unwrapped message.
 */
abstract class Krb5MessageToken2 extends Krb5Token {

	/** Flag bits of the token header, in byte 0 of tokenHeader: [0] sealed, [1] sent by the acceptor. */
	static byte[] flagBits = { 0x02, 0x01 };

	int tokenType;
	byte[] tokenHeader;
	MessageProp prop;
	int seqNumber;
	boolean initiator;

	Krb5MessageToken2(int tokenType, byte[] tokenHeader, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key)
			throws GSSException {
		this.tokenType = tokenType;
		this.tokenHeader = tokenHeader;
		this.prop = prop;
		this.seqNumber = seqNumber;
		this.initiator = initiator;
		this.key = key;
	}

	abstract byte[] getPayload() throws GSSException;

	abstract byte[] wrap() throws GSSException;

	abstract Krb5Token unwrap() throws GSSException;

	/** Returns the wrap token (type 1 only). */
	byte[] encodeToken() throws GSSException {
		return wrap();
	}

	/** Returns the unwrapped token of a received one (type 2 only). */
	Krb5Token newInstance() throws GSSException {
		return unwrap();
	}

	/** Returns the first 8 header bytes: TOK_ID 05 04, flags, filler 0xFF, EC and RRC zero. */
	byte[] buildHeader() {
		int flags = (tokenHeader == null ? 0 : tokenHeader[0] & ~(flagBits[0] | flagBits[1]))
				| (prop.getPrivacy() ? flagBits[0] : 0) | (initiator ? 0 : flagBits[1]);
		return new byte[] { 5, 4, (byte) flags, (byte) 0xFF, 0, 0, 0, 0 };
	}

	/** Returns the checksum with the key usage over data[offset..offset+length) and the 16-byte header. */
	byte[] computeChecksum(byte[] header, byte[] data, int offset, int length, int usage,
			EncryptionKey key) throws GSSException {
		return new ChecksumCalculator(header, Arrays.copyOfRange(data, offset, offset + length), key, true, usage).calculate();
	}

	ParsedToken2 parseToken(byte[] token) throws GSSException {
		return new ParsedToken2(token, flagBits[0]);
	}
}
