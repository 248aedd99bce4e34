/*
 * Checks TargNegToken's DER form in three ways. It encodes the four fields and reads them back. It
 * reads hand-written DER with absent fields and refuses a bad tag or a missing SEQUENCE. It also
 * shows the effect of the MS_INTEROP system property, which is set and then cleared in finally so
 * later code sees it unset.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.util.HexFormat;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class TargNegTokenTest {

	static final String KRB5 = "1.2.840.113554.1.2.2";

	@Test
	void encodesTheFieldsSetAndDecodesThemBack() throws Exception {
		// A 200-byte response needs the long length form 81 c8, which the expected prefix checks
		// along with the outer length 81 e6.
		byte[] response = new byte[200];
		response[199] = 7;
		TargNegToken token = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, new Oid(KRB5), response,
				new byte[] { 1, 2 });
		byte[] der = token.encode();
		// SEQUENCE { [0] ENUMERATED 1, [1] OID, [2] OCTET STRING (200 bytes, long form), [3] OCTET STRING }
		assertEquals("3081e6a0030a0101a10b06092a864886f712010202a281cb0481c8",
				HexFormat.of().formatHex(der, 0, 27));
		TargNegToken back = new TargNegToken(new DerInputStream(der));
		assertEquals(TargNegToken.ACCEPT_INCOMPLETE, back.getNegState());
		assertEquals(new Oid(KRB5), back.getSupportedMech());
		assertArrayEquals(response, back.getResponseToken());
		assertArrayEquals(new byte[] { 1, 2 }, back.getMechListMIC());
		assertNotNull(back.toString());
	}

	@Test
	void decodesDerMadeIndependently() throws Exception {
		// SEQUENCE { [0] ENUMERATED 0 (accept-completed), [3] OCTET STRING 0xAB }
		byte[] der = HexFormat.of().parseHex("300aa0030a0100a30304 01ab".replace(" ", ""));
		TargNegToken back = new TargNegToken(new DerInputStream(der));
		assertEquals(TargNegToken.ACCEPT_COMPLETED, back.getNegState());
		// Fields absent from the DER come back as null.
		assertNull(back.getSupportedMech());
		assertNull(back.getResponseToken());
		assertArrayEquals(new byte[] { (byte) 0xab }, back.getMechListMIC());
		// an unknown tag [4] is refused
		byte[] unknown = HexFormat.of().parseHex("3005a40304 01ab".replace(" ", ""));
		assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(unknown)));
		// a missing SEQUENCE is refused
		assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(new byte[] { 4, 0 })));
	}

	@Test
	void msInteropSendsTheResponseAsMicAndIgnoresTheMic() throws Exception {
		System.setProperty(GSSUtil.MS_INTEROP, "true");
		try {
			// With the property set, the response is written under both [2] and [3], and on decode
			// the [3] copy is not returned as a MIC.
			byte[] der = new TargNegToken(null, null, new byte[] { 5 }, null).encode();
			assertEquals("300aa2030401 05a3030401 05".replace(" ", ""), HexFormat.of().formatHex(der));
			TargNegToken back = new TargNegToken(new DerInputStream(der));
			assertArrayEquals(new byte[] { 5 }, back.getResponseToken());
			assertNull(back.getMechListMIC());
		} finally {
			System.clearProperty(GSSUtil.MS_INTEROP);
		}
		// With the property cleared, only the [2] field is written.
		byte[] der = new TargNegToken(null, null, new byte[] { 5 }, null).encode();
		assertEquals("3005a203040105", HexFormat.of().formatHex(der));
	}
}
