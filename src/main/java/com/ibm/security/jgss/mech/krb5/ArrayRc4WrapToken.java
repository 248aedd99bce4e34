/*
 * Produces and verifies the RC4-HMAC MIC token by overriding the hooks of Krb5MessageToken. Its
 * encode calls checksum and then encryptSequence, and its decode calls decryptSequence with the
 * received checksum and then received. The token built by received keeps this class, so its update
 * verifies messages with the RC4-HMAC checksum rather than the DES one.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourHelper;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RC4-HMAC MIC token of RFC 4757 7.2: header, SND_SEQ (see KeyedChecksum) and SGN_CKSUM,
 * framed as a GSS-API token. Modes as in Krb5MessageToken.
 */
class ArrayRc4WrapToken extends Krb5MessageToken {

	ArrayRc4WrapToken(int usage, byte[] token, int offset, int length, MessageProp prop, int seqNum,
			boolean initiator, EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, token, offset, length, prop, seqNum, initiator, key, suite);
	}

	/** For the stream subclass. */
	protected ArrayRc4WrapToken(int usage, InputStream is, MessageProp prop, int seqNum, boolean initiator,
			EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, is, prop, seqNum, initiator, key, suite);
	}

	private ArrayRc4WrapToken(int seqNum, boolean initiator, EncryptionKey key, byte[] token, byte[] checksum,
			CryptoSuite suite) throws GSSException {
		super(seqNum, initiator, key, token, checksum, suite);
	}

	/** SGN_CKSUM: the first 8 bytes of HMAC-MD5(Ksign, MD5(15 as 4 bytes LE, header, data)), Ksign = HMAC-MD5(key, "signaturekey\0"). */
	protected byte[] checksum(byte[] header, byte[] data, int off, int len) throws GSSException {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(ArcFourHelper.intToBytes(fifteenInt));
			md5.update(header);
			md5.update(data, off, len);
			Mac mac = Mac.getInstance("HmacMD5");
			byte[] ksign = ArcFourHelper.hmac(mac, key.getBytes(), ArcFourHelper.SIGNING_CONSTANT);
			// The HMAC is cut to 8 bytes, the SGN_CKSUM length that update compares against the
			// received checksum.
			return Arrays.copyOf(ArcFourHelper.hmac(mac, ksign, md5.digest()), 8);
		} catch (GeneralSecurityException e) {
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
	}

	protected byte[] encryptSequence(byte[] cksum) throws GSSException {
		try {
			// SND_SEQ is keyed with the checksum, so encode must compute the checksum first.
			return new KeyedChecksum(initiator, cksum, key).compute(sequence);
		} catch (GeneralSecurityException e) {
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
	}

	protected int decryptSequence(byte[] seqBytes, byte[] cksum) throws Exception {
		// A direction mismatch surfaces as BAD_MIC; the decoding caller turns other failures into
		// DEFECTIVE_TOKEN.
		return new KeyedChecksum(initiator, cksum, key).compute(seqBytes);
	}

	protected Krb5Token received(int seqNum, byte[] token, byte[] cksum) throws GSSException {
		// Passing config keeps this token's suite in the received one.
		return new ArrayRc4WrapToken(seqNum, initiator, key, token, cksum, config);
	}
}
