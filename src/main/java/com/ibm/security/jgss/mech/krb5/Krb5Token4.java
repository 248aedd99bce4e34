package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RFC 4121 wrap tokens of KrbWrapToken: type 1 is wrapped, type 2 is a received
 * token to unwrap, type 3 holds the unwrapped message. initiator is true on the side that uses the
 * initiator's key usages, as KrbWrapToken and Krb5ChecksumHelper use it.
 */
abstract class Krb5Token4 extends Krb5Token {

	/** Flag bits of the token header, in byte 0 of tokenBytes: [0] sealed, [1] sent by the acceptor. */
	static byte[] privacyFlags = { 0x02, 0x01 };

	int type;
	byte[] tokenBytes;
	MessageProp prop;
	int sequenceNumber;
	boolean initiator;

	Krb5Token4(int type, byte[] tokenBytes, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key)
			throws GSSException {
		this.type = type;
		this.tokenBytes = tokenBytes;
		this.prop = prop;
		this.sequenceNumber = sequenceNumber;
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
		int flags = (tokenBytes == null ? 0 : tokenBytes[0] & ~(privacyFlags[0] | privacyFlags[1]))
				| (prop.getPrivacy() ? privacyFlags[0] : 0) | (initiator ? 0 : privacyFlags[1]);
		return new byte[] { 5, 4, (byte) flags, (byte) 0xFF, 0, 0, 0, 0 };
	}

	/** Returns the checksum with the key usage over data[offset..offset+length) and the 16-byte header. */
	byte[] computeChecksum(byte[] header, byte[] data, int offset, int length, int usage,
			EncryptionKey key) throws GSSException {
		return new ChecksumCalculator(header, Arrays.copyOfRange(data, offset, offset + length), key, true, usage).calculate();
	}

	ParsedToken2 parseToken(byte[] token) throws GSSException {
		return new ParsedToken2(token, privacyFlags[0]);
	}
}
