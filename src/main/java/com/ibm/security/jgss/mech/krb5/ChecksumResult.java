package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a MIC token header as Krb5Token2.parseHeader reads them.
 */
class ChecksumResult extends TokenParts2 {

	ChecksumResult(int etype, byte[] header, byte[] seqBytes, byte[] checksum, byte[] flags) {
		super(header, seqBytes, checksum, flags);
	}
}
