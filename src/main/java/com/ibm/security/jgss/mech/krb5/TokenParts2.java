package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received MIC token, under the getter names of both of its readers.
 */
class TokenParts2 {

	private final byte[] header;
	private final byte[] sequence;
	private final byte[] checksum;
	private final byte[] flags;

	TokenParts2(byte[] header, byte[] sequence, byte[] checksum, byte[] flags) {
		this.header = header;
		this.sequence = sequence;
		this.checksum = checksum;
		this.flags = flags;
	}

	/** Returns the 8-byte sequence number field. */
	byte[] getSequenceNumber() {
		return sequence;
	}

	/** Returns the received checksum. */
	byte[] getChecksum() {
		return checksum;
	}

	/** Returns the 16-byte token header the checksum covers. */
	byte[] getHeader() {
		return header;
	}

	/** Returns the flags byte. */
	byte[] getFlags() {
		return flags;
	}
}
