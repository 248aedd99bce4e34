/*
 * Round-trips AES wrap tokens for etypes 17 and 18 between the two wrap-token classes: each class
 * builds a token with encodeToken and the other parses it with newInstance, with privacy off and
 * on. It checks where the clear payload sits, the sequence number bytes, and that a one-bit change
 * is refused. It then turns every debug category on for one sender and one receiver and checks
 * that the captured debug output holds no hex dump of the key bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import static com.ibm.security.jgss.mech.krb5.AesMicTokenTest.MSG;
import static com.ibm.security.jgss.mech.krb5.AesMicTokenTest.prop;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.DebugTest;
import com.ibm.security.krb5.EncryptionKey;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.BitSet;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Wrap tokens for AES keys: Krb5WrapToken2 and KrbWrapToken. */
class AesWrapTokenTest {

	/** Each class unwraps what the other wraps, with and without privacy; a changed token is refused. */
	@ParameterizedTest
	@ValueSource(ints = { 17, 18 })
	void wrapUnwrapsToTheSameMessage(int etype) throws Exception {
		EncryptionKey key = AesMicTokenTest.key(etype);
		for (boolean privacy : new boolean[] { false, true }) {
			byte[] a = new Krb5WrapToken2(1, MSG, 0, MSG.length, prop(privacy), 5, true, key, null).encodeToken();
			byte[] b = new KrbWrapToken(1, MSG, 0, MSG.length, prop(privacy), 6, true, key, null).encodeToken();
			// The header is 16 bytes, so without privacy the message lies in the clear right after
			// it; with privacy the bytes there differ from the message.
			assertEquals(!privacy, Arrays.equals(MSG, Arrays.copyOfRange(a, 16, 16 + MSG.length)));
			assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 5 }, Arrays.copyOfRange(a, 8, 16)); // SND_SEQ, 64-bit big-endian
			// Each class reads the token the other wrote, so the two encodings must agree; the
			// sequence numbers come back as 5 from the first class and 6 from the second.
			KrbWrapToken ra = (KrbWrapToken) new KrbWrapToken(2, a, 0, a.length, prop(false), 0, false, key, null).newInstance();
			Krb5WrapToken2 rb = (Krb5WrapToken2) new Krb5WrapToken2(2, b, 0, b.length, prop(false), 0, false, key, null).newInstance();
			assertArrayEquals(MSG, ra.getPayload());
			assertEquals(privacy, ra.prop.getPrivacy());
			assertEquals(5, ra.sequenceNumber);
			assertArrayEquals(MSG, rb.getPayload());
			assertEquals(privacy, rb.prop.getPrivacy());
			assertEquals(6, rb.seqNumber);
			for (int at : new int[] { 15, 20 }) { // the sequence number sent in the clear, the body
				byte[] a2 = a.clone(), b2 = b.clone();
				// XOR with 1 flips the lowest bit; at byte 15 that turns the clear sequence number
				// 5 into 4. Both changed tokens must make newInstance throw.
				a2[at] ^= 1;
				b2[at] ^= 1;
				assertThrows(GSSException.class, () -> new KrbWrapToken(2, a2, 0, a2.length, prop(false), 0, false, key, null).newInstance());
				assertThrows(GSSException.class, () -> new Krb5WrapToken2(2, b2, 0, b2.length, prop(false), 0, false, key, null).newInstance());
			}
		}
	}

	/** With every debug category on, wrapping and unwrapping print no key bytes. */
	@Test
	void debugOutputHoldsNoKey() throws Exception {
		EncryptionKey key = AesMicTokenTest.key(18);
		BitSet all = new BitSet();
		all.set(Debug.OPTS_ALL);
		// The debug field is private, so it is set by reflection on each token after construction
		// and before encodeToken or newInstance runs.
		Field debug = Krb5WrapToken2.class.getDeclaredField("debug");
		debug.setAccessible(true);
		Krb5WrapToken2 sender = new Krb5WrapToken2(1, MSG, 0, MSG.length, prop(false), 5, true, key, null);
		debug.set(sender, new Debug(all));
		// A one-element array holds the token because the lambda cannot assign a local variable.
		byte[][] token = new byte[1][];
		String out = DebugTest.captured(() -> token[0] = assertDoesNotThrow(sender::encodeToken));
		Krb5WrapToken2 receiver = new Krb5WrapToken2(2, token[0], 0, token[0].length, prop(false), 0, false, key, null);
		debug.set(receiver, new Debug(all));
		out += DebugTest.captured(() -> assertDoesNotThrow(receiver::newInstance));
		assertFalse(out.contains(new HexDumpEncoder().encodeBuffer(key.getBytes())), out);
	}
}
