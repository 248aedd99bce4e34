package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourHelper;

import java.io.ByteArrayOutputStream;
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
class ArrayRc4WrapToken extends Krb5WrapToken {

	private byte[] data;
	private int offset;
	private int length;

	ArrayRc4WrapToken(int usage, byte[] token, int offset, int length, MessageProp prop, int seqNum,
			boolean conf, EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, prop, seqNum, conf, key, suite);
		if (token == null || offset < 0 || length < 0 || token.length - offset < length) {
			throw new GSSException(GSSException.FAILURE, 0, "No token bytes in the range given");
		}
		this.data = token;
		this.offset = offset;
		this.length = length;
	}

	/** For the stream subclass, which reads its token later. */
	protected ArrayRc4WrapToken(int usage, MessageProp prop, int seqNum, boolean conf, EncryptionKey key,
			CryptoSuite suite) throws GSSException {
		super(usage, prop, seqNum, conf, key, suite);
	}

	private ArrayRc4WrapToken(int seqNum, boolean conf, EncryptionKey key, byte[] token, byte[] checksum,
			CryptoSuite suite) throws GSSException {
		super(3, new MessageProp(false), seqNum, conf, key, token, checksum, suite);
	}

	/** Verifies the message against the received checksum; BAD_MIC if it differs. */
	void update(byte[] data, int offset, int length) throws GSSException {
		if (mode != 3) {
			throw new GSSException(GSSException.UNAVAILABLE, 0, "Only a received token verifies a message");
		}
		if (!Arrays.equals(checksum(key2, Arrays.copyOf(payload, 8), data, offset, length), signature)) {
			throw new GSSException(GSSException.BAD_MIC, 0, "The message does not match the checksum");
		}
	}

	/** The token without the GSS-API framing. */
	byte[] encode() throws GSSException {
		if (mode != 1) {
			throw new GSSException(GSSException.UNAVAILABLE, 0, "Only a token to make is encoded");
		}
		byte[] cksum = checksum(key2, buildHeader(), data, offset, length);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		writeTo(os);
		try {
			os.write(new KeyedChecksum(confidential, cksum, key2).compute(sequence), 0, 8);
		} catch (GeneralSecurityException e) {
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
		os.write(cksum, 0, cksum.length);
		return os.toByteArray();
	}

	byte[] encodeToken() throws GSSException {
		return wrapToken(encode());
	}

	Krb5Token newInstance() throws GSSException {
		if (mode != 2) {
			throw new GSSException(GSSException.UNAVAILABLE, 0, "Only a received token is decoded");
		}
		return decodeToken(extractMechToken(data, offset, length));
	}

	/** Parses the token and deciphers its sequence number; the result verifies messages. */
	protected Krb5Token decodeToken(byte[] token) throws GSSException {
		try {
			TokenParts parts = parseToken(token);
			if (parts.getAlgorithm() != config.getAlgorithm()) {
				throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Wrong SGN_ALG " + parts.getAlgorithm());
			}
			int seq = new KeyedChecksum(confidential, parts.getChecksum(), key2).compute(parts.getSeqBytes());
			return new ArrayRc4WrapToken(seq, confidential, key2, token, parts.getChecksum(), config);
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
		}
	}

	/** SGN_CKSUM: the first 8 bytes of HMAC-MD5(Ksign, MD5(15 as 4 bytes LE, header, data)), Ksign = HMAC-MD5(key, "signaturekey\0"). */
	private static byte[] checksum(EncryptionKey key, byte[] header, byte[] data, int off, int len)
			throws GSSException {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(ArcFourHelper.intToBytes(fifteenInt));
			md5.update(header);
			md5.update(data, off, len);
			Mac mac = Mac.getInstance("HmacMD5");
			byte[] ksign = ArcFourHelper.hmac(mac, key.getBytes(), ArcFourHelper.SIGNING_CONSTANT);
			return Arrays.copyOf(ArcFourHelper.hmac(mac, ksign, md5.digest()), 8);
		} catch (GeneralSecurityException e) {
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
	}
}
