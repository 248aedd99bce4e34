package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourHelper;

import java.security.GeneralSecurityException;

import org.ietf.jgss.GSSException;

/**
 * The RC4-HMAC SND_SEQ field of RFC 4757: the sequence number (big-endian) and
 * 4 direction bytes, RC4-enciphered with Kseq = HMAC-MD5(HMAC-MD5(key, 0), checksum).
 */
class KeyedChecksum {

	private final boolean initiator;
	private final byte[] checksum;
	private final EncryptionKey key;

	/** initiator: this side of the context is the initiator. */
	KeyedChecksum(boolean initiator, byte[] checksum, EncryptionKey key) {
		this.initiator = initiator;
		this.checksum = checksum;
		this.key = key;
	}

	/** The 8-byte SND_SEQ field this side sends with seqNum; direction 00000000 from the initiator, ffffffff from the acceptor. */
	byte[] compute(int seqNum) throws GeneralSecurityException {
		byte[] seq = new byte[8];
		Krb5Token.writeBigEndianInt(seqNum, seq);
		for (int i = 4; i < 8; i++) {
			seq[i] = initiator ? (byte) 0x00 : (byte) 0xFF;
		}
		return ArcFourHelper.crypt(new Rc4Cipher(key, checksum, 0).compute(), seq, 0, 8, true);
	}

	/** The sequence number of a received SND_SEQ field; BAD_MIC if its direction bytes are not the peer's. */
	int compute(byte[] seqBytes) throws GeneralSecurityException, GSSException {
		byte[] seq = ArcFourHelper.crypt(new Rc4Cipher(key, checksum, 0).compute(), seqBytes, 0, 8, false);
		for (int i = 4; i < 8; i++) {
			if (seq[i] != (initiator ? (byte) 0xFF : (byte) 0x00)) {
				throw new GSSException(GSSException.BAD_MIC, 0, "Wrong direction in the sequence number");
			}
		}
		return Krb5Token.readBigEndianInt(seq);
	}
}
