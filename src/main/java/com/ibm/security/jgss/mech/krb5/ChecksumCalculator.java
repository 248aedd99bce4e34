package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.AesEType;
import com.ibm.security.krb5.internal.crypto.EType;

import org.ietf.jgss.GSSException;

/**
 * The keyed checksum of an RFC 4121 token: the checksum of the key's etype, with the key usage
 * given, over the data followed by the 16-byte token header (RFC 4121 4.2.4).
 */
class ChecksumCalculator {

	private final byte[] header;
	private final byte[] data;
	private final EncryptionKey key;
	private final boolean includeDataLen;
	private final int usage;

	/** includeDataLen: whether the data comes before the header in the checksummed bytes. */
	ChecksumCalculator(byte[] header, byte[] data, EncryptionKey key, boolean includeDataLen, int usage) {
		this.header = header;
		this.data = data;
		this.key = key;
		this.includeDataLen = includeDataLen;
		this.usage = usage;
	}

	/** Returns the checksum: HMAC-SHA1-96 for the AES etypes 17 and 18. */
	byte[] calculate() throws GSSException {
		int dataLen = includeDataLen ? data.length : 0;
		byte[] in = new byte[dataLen + header.length];
		System.arraycopy(data, 0, in, 0, dataLen);
		System.arraycopy(header, 0, in, dataLen, header.length);
		try {
			AesEType etype = (AesEType) EType.getInstance(key.getEType());
			return etype.calculateChecksum(key.getBytes(), usage, in, 0, in.length);
		} catch (Exception e) {
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
	}
}
