package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The MIC token of RFC 1964 1.2.1 for DES (algorithm 2, DES MAC MD5) and DES3 keys
 * (algorithm 5, HMAC SHA1 DES3-KD): header, SND_SEQ and SGN_CKSUM, framed as a GSS-API token.
 * Mode 1 holds the message, mode 2 the framed token (in a byte range or a stream), mode 3 the
 * received token, its checksum (signature) and sequence number; update verifies a message against
 * it. Subclasses for other keys override the checksum, SND_SEQ and received-token hooks.
 */
class Krb5MessageToken extends Krb5WrapToken {

	private byte[] data;
	private int offset;
	private int length;
	private InputStream stream;

	Krb5MessageToken(int usage, byte[] token, int offset, int length, MessageProp prop, int seqNum,
			boolean initiator, EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, prop, seqNum, initiator, key, suite);
		if (token == null || offset < 0 || length < 0 || token.length - offset < length) {
			throw new GSSException(GSSException.FAILURE, 0, "No token bytes in the range given");
		}
		this.data = token;
		this.offset = offset;
		this.length = length;
	}

	/** For the stream subclasses: the framed token is read from is when decoded. */
	protected Krb5MessageToken(int usage, InputStream is, MessageProp prop, int seqNum, boolean initiator,
			EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, prop, seqNum, initiator, key, suite);
		if (is == null) {
			throw new GSSException(GSSException.FAILURE, 0, "No input stream");
		}
		this.stream = is;
	}

	/** A received token (mode 3). */
	protected Krb5MessageToken(int seqNum, boolean initiator, EncryptionKey key, byte[] token, byte[] checksum,
			CryptoSuite suite) throws GSSException {
		super(3, new MessageProp(false), seqNum, initiator, key, token, checksum, suite);
	}

	/** Verifies the message against the received checksum; BAD_MIC if it differs. */
	void update(byte[] data, int offset, int length) throws GSSException {
		if (mode != 3) {
			throw new GSSException(GSSException.UNAVAILABLE, 0, "Only a received token verifies a message");
		}
		if (!Arrays.equals(checksum(Arrays.copyOf(payload, 8), data, offset, length), signature)) {
			throw new GSSException(GSSException.BAD_MIC, 0, "The message does not match the checksum");
		}
	}

	/** The token without the GSS-API framing. */
	byte[] encode() throws GSSException {
		if (mode != 1) {
			throw new GSSException(GSSException.UNAVAILABLE, 0, "Only a token to make is encoded");
		}
		byte[] cksum = checksum(buildHeader(), data, offset, length);
		byte[] seq = encryptSequence(cksum);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		writeTo(os);
		os.write(seq, 0, seq.length);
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
		return decodeToken(stream != null ? readMechToken(stream) : extractMechToken(data, offset, length));
	}

	/** Parses the token and decrypts its sequence number; the result verifies messages. */
	private Krb5Token decodeToken(byte[] token) throws GSSException {
		try {
			TokenParts parts = parseToken(token);
			if (parts.getAlgorithm() != config.getAlgorithm()) {
				throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Wrong SGN_ALG " + parts.getAlgorithm());
			}
			int seq = decryptSequence(parts.getSeqBytes(), parts.getChecksum());
			return received(seq, token, parts.getChecksum());
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
		}
	}

	/** SGN_CKSUM over header and data with this token's algorithm and key. */
	protected byte[] checksum(byte[] header, byte[] data, int off, int len) throws GSSException {
		return checksum(config.getAlgorithm(), key, header, data, off, len);
	}

	/** The SND_SEQ field sent with cksum. */
	protected byte[] encryptSequence(byte[] cksum) throws GSSException {
		return new Krb5ChecksumHelper().encryptSequenceNumber(sequence, initiator, cksum, key);
	}

	/** The sequence number of a received SND_SEQ field. */
	protected int decryptSequence(byte[] seqBytes, byte[] cksum) throws Exception {
		return new Krb5ChecksumHelper().decryptSequenceNumber(seqBytes, initiator, cksum, key);
	}

	/** The received token (mode 3) of this token's type. */
	protected Krb5Token received(int seqNum, byte[] token, byte[] cksum) throws GSSException {
		return new Krb5MessageToken(seqNum, initiator, key, token, cksum, config);
	}

	/**
	 * SGN_CKSUM over header and data: for algorithm 5 HMAC SHA1 with the DES3 key derived for
	 * usage 23 (20 bytes), else the last block of DES-CBC (zero IV) over their MD5 (8 bytes).
	 */
	static byte[] checksum(int algorithm, EncryptionKey key, byte[] header, byte[] data, int off, int len)
			throws GSSException {
		try {
			if (algorithm == 5) {
				byte[] kc = Des3EType.deriveKey(key.getBytes(),
						new byte[] { 0, 0, 0, Des3EType.KD_GSS_DES_MIC, Des3EType.KD_CHECKSUM });
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(kc, "HmacSHA1"));
				mac.update(header);
				mac.update(data, off, len);
				return mac.doFinal();
			}
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(header);
			md5.update(data, off, len);
			Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, toDesKey(key.getBytes()), new IvParameterSpec(new byte[ivLength]));
			return Arrays.copyOfRange(des.doFinal(md5.digest()), 8, 16);
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
	}
}
