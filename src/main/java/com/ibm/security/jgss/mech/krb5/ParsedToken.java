package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received wrap token (Krb5Token3.parseToken).
 */
class ParsedToken {

	private final int sealAlg;
	private final byte[] header;
	private final byte[] seqBytes;
	private final byte[] checksum;
	private final byte[] data;

	/** The sign algorithm is not kept: the receiver's crypto suite decides the checksum. */
	ParsedToken(int signAlg, int sealAlg, byte[] header, byte[] seqBytes, byte[] checksum, byte[] data) {
		this.sealAlg = sealAlg;
		this.header = header;
		this.seqBytes = seqBytes;
		this.checksum = checksum;
		this.data = data;
	}

	/** The seal algorithm (CryptoSuite.readSealAlg): 9 if the data is not sealed. */
	int getSealAlg() {
		return sealAlg;
	}

	/** The 8-byte token header. */
	byte[] getHeader() {
		return header;
	}

	/** The 8-byte (encrypted) SND_SEQ field. */
	byte[] getSeqNumBytes() {
		return seqBytes;
	}

	/** The SGN_CKSUM field. */
	byte[] getChecksum() {
		return checksum;
	}

	/** The bytes after the checksum: confounder, data and padding, enciphered if sealed. */
	byte[] getData() {
		return data;
	}
}
