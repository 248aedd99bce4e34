package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received MIC token (Krb5WrapToken.parseToken).
 */
class TokenParts {

	private final int algorithm;
	private final byte[] seqBytes;
	private final byte[] checksum;

	TokenParts(int algorithm, byte[] header, byte[] seqBytes, byte[] checksum) {
		this.algorithm = algorithm;
		this.seqBytes = seqBytes;
		this.checksum = checksum;
	}

	/** The algorithm of the SGN_ALG field (CryptoSuite.fromBytes). */
	int getAlgorithm() {
		return algorithm;
	}

	/** The 8-byte (encrypted) SND_SEQ field. */
	byte[] getSeqBytes() {
		return seqBytes;
	}

	/** The SGN_CKSUM field. */
	byte[] getChecksum() {
		return checksum;
	}
}
