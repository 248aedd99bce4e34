/*
 * Tests AES MIC tokens made by Krb5Token2.create. A sender (first argument 1) builds a token, and
 * a receiver (first argument 2) parses it from raw bytes or from a framed stream and checks the
 * message with update and doFinal. One test recomputes the checksum independently with JCE
 * AES-ECB, HmacSHA1 and a local n-fold. Another test checks that token methods and the factory
 * throw GSSException for the wrong side, for first argument 4 and for etype 16.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** MIC tokens for AES keys (Krb5Token2 family), and the usage checks of the AES per-message tokens. */
class AesMicTokenTest {

	static final byte[] MSG = "a message to protect".getBytes(StandardCharsets.US_ASCII);

	static EncryptionKey key(int etype) {
		// Etype 17 takes a 16-byte AES-128 key and etype 18 a 32-byte AES-256 key.
		byte[] k = new byte[etype == 17 ? 16 : 32];
		new SecureRandom().nextBytes(k);
		return new EncryptionKey(k, etype, null);
	}

	static MessageProp prop(boolean privacy) {
		return new MessageProp(0, privacy);
	}

	/** The receiver verifies the sender's MIC and reads its sequence number, from bytes and from a framed stream. */
	@ParameterizedTest
	@ValueSource(ints = { 17, 18 })
	void micVerifiesFromBytesAndStream(int etype) throws Exception {
		EncryptionKey key = key(etype);
		// The sender uses sequence number 7. The receiver passes 0, so the 7 read back later can
		// only come from the token.
		Krb5Token2 sender = Krb5Token2.create(1, MSG, 0, MSG.length, prop(false), 7, true, key, null);
		byte[] token = sender.encodeToken();
		// Header bytes 8 to 15 hold the sequence number as a 64-bit big-endian value, so 7 becomes
		// seven zero bytes followed by 7.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 7 }, Arrays.copyOfRange(token, 8, 16)); // SND_SEQ, 64-bit big-endian
		// The receiver is built twice: once from the token bytes and once from a stream holding
		// the token framed by wrapToken. newInstance gives the object that checks the message.
		Krb5Token2[] received = {
			(Krb5Token2) Krb5Token2.create(2, token, 0, token.length, prop(false), 0, false, key, null).newInstance(),
			(Krb5Token2) Krb5Token2.createFromStream(2, new ByteArrayInputStream(sender.wrapToken(token)),
					prop(false), 0, false, key, null).newInstance() };
		// Flipping one bit in byte 3 gives a message that must not match the MIC.
		byte[] changed = MSG.clone();
		changed[3] ^= 1;
		for (Krb5Token2 r : received) {
			r.update(MSG, 0, MSG.length);
			r.doFinal();
			assertEquals(7, r.getSeqNumber());
			// getMic returns the checksum, which is everything after the 16-byte header.
			assertArrayEquals(Arrays.copyOfRange(token, 16, token.length), r.getMic());
			GSSException e = assertThrows(GSSException.class, () -> r.update(changed, 0, changed.length));
			assertEquals(GSSException.BAD_MIC, e.getMajor());
		}
	}

	/** The checksum field is HMAC-SHA1-96 with Kc = DK(key, usage | 0x99) over the message and the header (RFC 3961/3962/4121). */
	@ParameterizedTest
	@ValueSource(ints = { 17, 18 })
	void checksumIsTheRfc3961One(int etype) throws Exception {
		EncryptionKey key = key(etype);
		byte[] token = Krb5Token2.create(1, MSG, 0, MSG.length, prop(false), 3, true, key, null).encodeToken();
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
		// The derivation constant is key usage 25 as four big-endian bytes, followed by 0x99 for
		// the checksum key. It is n-folded to one 16-byte AES block.
		byte[] block = nfold(new byte[] { 0, 0, 0, 25, (byte) 0x99 }, 16);
		byte[] kc = new byte[key.getBytes().length];
		// Each AES encryption of the previous block yields the next 16 bytes of Kc. That is one
		// pass for a 16-byte key and two passes for a 32-byte key.
		for (int i = 0; i < kc.length; i += 16) {
			block = aes.doFinal(block);
			System.arraycopy(block, 0, kc, i, 16);
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(kc, "HmacSHA1"));
		mac.update(MSG);
		// The MAC runs over the message first and then the 16-byte token header.
		mac.update(token, 0, 16);
		// The HMAC-SHA1 output is cut to 12 bytes (96 bits) and must equal the token bytes after
		// the header.
		assertArrayEquals(Arrays.copyOf(mac.doFinal(), 12), Arrays.copyOfRange(token, 16, token.length));
	}

	/** Each token method refuses the token types (usages) it is not for, and the factory refuses other usages and etypes. */
	@Test
	void usageChecksRaiseGSSException() throws Exception {
		EncryptionKey key = key(17);
		Krb5Token2 mic1 = Krb5Token2.create(1, MSG, 0, MSG.length, prop(false), 0, true, key, null);
		Krb5Token2 mic2 = Krb5Token2.create(2, MSG, 0, MSG.length, prop(false), 0, false, key, null);
		Krb5WrapToken2 w1 = new Krb5WrapToken2(1, MSG, 0, MSG.length, prop(false), 0, true, key, null);
		Krb5WrapToken2 w2 = new Krb5WrapToken2(2, MSG, 0, MSG.length, prop(false), 0, false, key, null);
		KrbWrapToken k1 = new KrbWrapToken(1, MSG, 0, MSG.length, prop(false), 0, true, key, null);
		KrbWrapToken k2 = new KrbWrapToken(2, MSG, 0, MSG.length, prop(false), 0, false, key, null);
		// Sending tokens refuse the receiving calls and receiving tokens refuse encodeToken. The
		// last two calls use first argument 4, and etype 16 with a 24-byte key.
		Executable[] refused = { mic1::newInstance, () -> mic1.update(MSG, 0, 1), mic1::doFinal, mic1::getMic,
				mic2::encodeToken, w1::newInstance, w1::getPayload, w2::encodeToken, k1::newInstance, k1::getPayload,
				k2::encodeToken,
				() -> Krb5Token2.create(4, MSG, 0, MSG.length, prop(false), 0, true, key, null),
				() -> Krb5Token2.create(1, MSG, 0, MSG.length, prop(false), 0, true,
						new EncryptionKey(new byte[24], 16, null), null) };
		for (Executable call : refused) {
			assertThrows(GSSException.class, call);
		}
	}

	/** The n-fold of RFC 3961 section 5.1. */
	private static byte[] nfold(byte[] in, int outLen) {
		// The least common multiple is found by adding inLen until outLen divides it. For the
		// 5-byte constant folded to 16, that gives 80.
		int inLen = in.length;
		int lcm = inLen;
		while (lcm % outLen != 0) {
			lcm += inLen;
		}
		byte[] out = new byte[outLen];
		int carry = 0;
		// Output bytes are walked from last to first so each carry moves toward lower indices.
		// msbit finds the input bit that starts byte i, with each repeated copy rotated 13 bits
		// more than the one before.
		for (int i = lcm - 1; i >= 0; i--) {
			int msbit = ((inLen << 3) - 1 + ((inLen << 3) + 13) * (i / inLen) + ((inLen - i % inLen) << 3)) % (inLen << 3);
			// Two neighbouring input bytes are joined into 16 bits and shifted, so that the 8 bits
			// starting at msbit land in the low byte.
			carry += ((((in[(inLen - 1 - (msbit >>> 3)) % inLen] & 0xFF) << 8)
					| (in[(inLen - (msbit >>> 3)) % inLen] & 0xFF)) >>> ((msbit & 7) + 1) & 0xFF) + (out[i % outLen] & 0xFF);
			out[i % outLen] = (byte) carry;
			carry >>>= 8;
		}
		// The carry left over is added back in from the last byte, which gives the end-around
		// carry of ones' complement addition.
		for (int i = outLen - 1; i >= 0 && carry != 0; i--) {
			carry += out[i] & 0xFF;
			out[i] = (byte) carry;
			carry >>>= 8;
		}
		return out;
	}
}
