package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

/** RC4-HMAC (etype 23) MIC tokens of the Krb5WrapToken family. */
class Rc4MicTokenTest {

	static final byte[] MSG = "a message to sign".getBytes(StandardCharsets.US_ASCII);
	static final MessageProp PROP = new MessageProp(0, false);

	static EncryptionKey rc4Key() {
		byte[] k = new byte[16];
		new SecureRandom().nextBytes(k);
		return new EncryptionKey(k, 23, null);
	}

	/** The receiver verifies the initiator's MIC and reads its sequence number, from bytes and from a stream; a changed message is refused. */
	@Test
	void micVerifiesFromBytesAndStream() throws Exception {
		EncryptionKey key = rc4Key();
		byte[] token = Krb5WrapToken.create(1, MSG, 0, MSG.length, PROP, 7, true, key).encodeToken();
		Krb5WrapToken[] received = {
			(Krb5WrapToken) Krb5WrapToken.create(2, token, 0, token.length, PROP, 0, false, key).newInstance(),
			(Krb5WrapToken) Krb5WrapToken.createFromStream(2, new ByteArrayInputStream(token), PROP, 0, false, key)
					.newInstance() };
		byte[] changed = MSG.clone();
		changed[0] ^= 1;
		for (Krb5WrapToken r : received) {
			r.update(MSG, 0, MSG.length);
			assertEquals(7, r.getSequence());
			GSSException e = assertThrows(GSSException.class, () -> r.update(changed, 0, changed.length));
			assertEquals(GSSException.BAD_MIC, e.getMajor());
		}
	}

	/** The token is the RFC 4757 7.2 one: header 01 01 11 00 ff ff ff ff, SND_SEQ and SGN_CKSUM as the RFC derives them. */
	@Test
	void tokenIsTheRfc4757One() throws Exception {
		EncryptionKey key = rc4Key();
		byte[] token = Krb5WrapToken.create(1, MSG, 0, MSG.length, PROP, 0x01020304, false, key).encodeToken();
		byte[] mech = Krb5Token.extractMechToken(token, 0, token.length);
		assertArrayEquals(new byte[] { 1, 1, 0x11, 0, -1, -1, -1, -1 }, Arrays.copyOf(mech, 8));
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(new byte[] { 15, 0, 0, 0 });
		md5.update(mech, 0, 8);
		byte[] cksum = Arrays.copyOf(hmac(hmac(key.getBytes(), "signaturekey\0".getBytes(StandardCharsets.US_ASCII)),
				md5.digest(MSG)), 8);
		assertArrayEquals(cksum, Arrays.copyOfRange(mech, 16, 24));
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hmac(hmac(key.getBytes(), new byte[4]), cksum), "ARCFOUR"));
		// big-endian sequence number, then ff ff ff ff from the acceptor
		assertArrayEquals(new byte[] { 1, 2, 3, 4, -1, -1, -1, -1 }, rc4.doFinal(mech, 8, 8));
		assertEquals(24, mech.length);
	}

	/** A wrong token id, a wrong SGN_ALG, a short token and a token reflected to its sender are refused with GSSException. */
	@Test
	void badTokensRaiseGSSException() throws Exception {
		EncryptionKey key = rc4Key();
		Krb5WrapToken sender = Krb5WrapToken.create(1, MSG, 0, MSG.length, PROP, 1, true, key);
		byte[] mech = sender.encode();
		byte[] wrongId = mech.clone();
		wrongId[0] = 2;
		byte[] wrongAlg = mech.clone();
		wrongAlg[2] = 0;
		// the short token is refused by Krb5WrapToken.parseToken's length check (FAILURE)
		byte[][] bad = { wrongId, wrongAlg, Arrays.copyOf(mech, 20), mech };
		int[] major = { GSSException.DEFECTIVE_TOKEN, GSSException.DEFECTIVE_TOKEN, GSSException.FAILURE,
			GSSException.BAD_MIC };
		for (int i = 0; i < bad.length; i++) {
			byte[] token = sender.wrapToken(bad[i]);
			boolean initiator = i == 3;
			GSSException e = assertThrows(GSSException.class,
					() -> Krb5WrapToken.create(2, token, 0, token.length, PROP, 0, initiator, key).newInstance());
			assertEquals(major[i], e.getMajor());
		}
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}
}
