package com.ibm.security.jgss.mech.krb5;

import static com.ibm.security.jgss.mech.krb5.AesMicTokenTest.MSG;
import static com.ibm.security.jgss.mech.krb5.AesMicTokenTest.prop;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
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
			assertEquals(!privacy, Arrays.equals(MSG, Arrays.copyOfRange(a, 16, 16 + MSG.length)));
			KrbWrapToken ra = (KrbWrapToken) new KrbWrapToken(2, a, 0, a.length, prop(false), 0, false, key, null).newInstance();
			Krb5WrapToken2 rb = (Krb5WrapToken2) new Krb5WrapToken2(2, b, 0, b.length, prop(false), 0, false, key, null).newInstance();
			assertArrayEquals(MSG, ra.getPayload());
			assertEquals(privacy, ra.prop.getPrivacy());
			assertEquals(5, ra.sequenceNumber);
			assertArrayEquals(MSG, rb.getPayload());
			assertEquals(privacy, rb.prop.getPrivacy());
			assertEquals(6, rb.seqNumber);
			a[a.length - 1] ^= 1;
			b[20] ^= 1;
			assertThrows(GSSException.class, () -> new KrbWrapToken(2, a, 0, a.length, prop(false), 0, false, key, null).newInstance());
			assertThrows(GSSException.class, () -> new Krb5WrapToken2(2, b, 0, b.length, prop(false), 0, false, key, null).newInstance());
		}
	}
}
