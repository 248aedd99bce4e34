/*
 * Builds and opens DES and DES3 wrap tokens, with usage selecting the role. For usage 1,
 * encodeToken pads the message behind a random confounder, checksums it, enciphers the sequence
 * number with that checksum and optionally enciphers the body. For usage 2, newInstance strips the
 * framing and decodeToken deciphers, verifies, decrypts the sequence number and strips the
 * padding, returning a usage 3 token whose getPayload gives the message. encodeToken, newInstance
 * and getPayload each refuse the wrong usage with UNAVAILABLE.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ConfounderGenerator;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The wrap token of RFC 1964 1.2.2 for DES and DES3 keys: header, SND_SEQ, SGN_CKSUM (as in
 * Krb5MessageToken) and confounder, data and padding, enciphered when privacy is asked for;
 * framed as a GSS-API token. Usage 1 holds the message, 2 the framed token, 3 the unwrapped message.
 */
class ByteArrayToken extends Krb5Token3 {

	private byte[] tokenBytes;
	private int offset;
	private int length;
	private byte[] payload;

	/** For the stream subclass, which reads its token later. */
	ByteArrayToken(int usage, MessageProp prop, int seqNum, boolean initiator,
			EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, prop, seqNum, initiator, key, suite);
	}

	ByteArrayToken(int usage, byte[] token, int offset, int length, MessageProp prop,
			int seqNum, boolean initiator, EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(usage, prop, seqNum, initiator, key, suite);
		// Subtracting instead of adding avoids int overflow; e.g. token length 10, offset 4,
		// length 7 is refused since 6 < 7.
		if (token == null || offset < 0 || length < 0 || token.length - offset < length) {
			throw new GSSException(GSSException.FAILURE, 0, "No token bytes in the range given");
		}
		this.tokenBytes = token;
		this.offset = offset;
		this.length = length;
		// Usage 1 and 2 keep a reference to the caller's array, so it must stay unchanged until
		// encoded or decoded; usage 3 copies out the message.
		if (usage == 3) {
			payload = Arrays.copyOfRange(token, offset, offset + length);
		}
	}

	/** Parses, deciphers and verifies the token; the result holds the message. */
	protected Krb5Token decodeToken(byte[] token) throws GSSException {
		try {
			ParsedToken parsed = parseToken(token);
			// Seal algorithm 9 is taken as a body sent without encipherment.
			boolean sealed = parsed.getSealAlg() != 9;
			byte[] plain = sealed ? crypt(parsed.getData(), Cipher.DECRYPT_MODE) : parsed.getData();
			if (!Arrays.equals(Krb5MessageToken.checksum(cryptoSuite.getAlgorithm(), key, parsed.getHeader(),
					plain, 0, plain.length), parsed.getChecksum())) {
				throw new GSSException(GSSException.BAD_MIC, 0, "The message does not match the checksum");
			}
			int seq = new Krb5ChecksumHelper().decryptSequenceNumber(parsed.getSeqNumBytes(), initiator,
					parsed.getChecksum(), key);
			// The last byte is the pad count; as a signed byte, values of 0x80 and up are negative
			// and rejected. E.g. 24 plain bytes ending in 03 give a 13-byte message starting at
			// offset 8.
			int pad = plain[plain.length - 1];
			if (pad < 1 || pad > 8 || plain.length < 8 + pad) {
				throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Wrong padding");
			}
			MessageProp prop = new MessageProp(false);
			prop.setPrivacy(sealed);
			return new ByteArrayToken(3, plain, 8, plain.length - 8 - pad, prop, seq, initiator, key,
					cryptoSuite);
		} catch (GSSException e) {
			// Rethrown unchanged so BAD_MIC and padding errors keep their major code.
			throw e;
		} catch (Exception e) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
		}
	}

	/** The unwrapped message (usage 3). */
	byte[] getPayload() throws GSSException {
		if (usage != 3) {
			throw new GSSException(GSSException.UNAVAILABLE, 0, "Only an unwrapped token holds the message");
		}
		return payload;
	}

	byte[] encodeToken() throws GSSException {
		if (usage != 1) {
			throw new GSSException(GSSException.UNAVAILABLE, 0, "Only a token to make is encoded");
		}
		// The pad is always 1 to 8, so the plaintext is a multiple of the 8-byte block that
		// unpadded CBC needs; e.g. length 13 gives pad 3, and length 16 gives 8.
		int pad = 8 - length % 8;
		byte[] plain = new byte[8 + length + pad];
		System.arraycopy(ConfounderGenerator.generate(8), 0, plain, 0, 8);
		System.arraycopy(tokenBytes, offset, plain, 8, length);
		Arrays.fill(plain, 8 + length, plain.length, (byte) pad);
		// The checksum covers the plaintext, and the sequence number is enciphered with it, so
		// both must come before encryption.
		byte[] cksum = Krb5MessageToken.checksum(cryptoSuite.getAlgorithm(), key, buildHeader(), plain, 0,
				plain.length);
		byte[] seq = new Krb5ChecksumHelper().encryptSequenceNumber(sequenceNumber, initiator, cksum, key);
		byte[] body = messageProp.getPrivacy() ? crypt(plain, Cipher.ENCRYPT_MODE) : plain;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		write(os);
		os.write(seq, 0, seq.length);
		os.write(cksum, 0, cksum.length);
		os.write(body, 0, body.length);
		return wrapToken(os.toByteArray());
	}

	Krb5Token newInstance() throws GSSException {
		if (usage != 2) {
			throw new GSSException(GSSException.UNAVAILABLE, 0, "Only a received token is decoded");
		}
		return decodeToken(extractMechToken(tokenBytes, offset, length));
	}

	/** DES3-CBC with the key, or DES-CBC with the key XOR f0 (RFC 1964 1.2.2.3), both with a zero IV. */
	private byte[] crypt(byte[] data, int mode) throws GSSException {
		try {
			byte[] key = this.key.getBytes();
			if (cryptoSuite.getAlgorithm() == 5) {
				return Des3EType.des3encrypt(data, null, key, mode);
			}
			for (int i = 0; i < key.length; i++) {
				key[i] ^= 0xF0;
			}
			Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
			des.init(mode, toDesKey(key), new IvParameterSpec(new byte[ivLength]));
			return des.doFinal(data);
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
	}
}
