package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HexFormat;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The QOP-to-suite mapping and header bytes of both per-message token families, and where the DES, DES3 and RC4 wrap paths stop. */
class CryptoSuiteTest {

	static final byte[] MSG = { 1, 2, 3 };

	static EncryptionKey key(int etype) {
		return new EncryptionKey(new byte[etype == 16 ? 24 : etype == 23 ? 16 : 8], etype, null);
	}

	/** MIC family (QOP 0 from the key, 2, 4, 5): the class picked and header 01 01 SGN_ALG ff ff ff ff. */
	@Test
	void micQopMapsToSuiteAndHeader() throws Exception {
		Object[][] cases = { // qop, etype, array class, stream class, header
			{ 0, 23, ArrayRc4WrapToken.class, StreamRc4WrapToken.class, "01011100ffffffff" },
			{ 0, 16, Krb5MessageToken.class, Krb5StreamMessageToken.class, "01010400ffffffff" },
			{ 0, 3, Krb5MessageToken.class, Krb5StreamMessageToken.class, "01010000ffffffff" },
			{ 4, 3, ArrayRc4WrapToken.class, StreamRc4WrapToken.class, "01011100ffffffff" },
			{ 5, 23, Krb5MessageToken.class, Krb5StreamMessageToken.class, "01010400ffffffff" },
			{ 2, 16, Krb5MessageToken.class, Krb5StreamMessageToken.class, "01010000ffffffff" } };
		for (Object[] c : cases) {
			MessageProp prop = new MessageProp((Integer) c[0], false);
			EncryptionKey key = key((Integer) c[1]);
			Krb5WrapToken t = Krb5WrapToken.create(1, MSG, 0, 3, prop, 0, true, key);
			assertEquals(c[2], t.getClass());
			assertEquals(c[3], Krb5WrapToken.createFromStream(2, new ByteArrayInputStream(MSG), prop, 0, true, key).getClass());
			assertEquals(c[4], HexFormat.of().formatHex(t.buildHeader()));
		}
		GSSException e = assertThrows(GSSException.class,
				() -> Krb5WrapToken.create(1, MSG, 0, 3, new MessageProp(3, false), 0, true, key(23)));
		assertEquals(GSSException.BAD_QOP, e.getMajor());
	}

	/** Wrap family (QOP 0 and 9 from the key, 6, 7, 8): the class picked and header 02 01 SGN_ALG SEAL_ALG ff ff, read back as the parser does. */
	@Test
	void wrapQopMapsToSuiteAndHeader() throws Exception {
		Object[][] cases = { // qop, etype, array class, stream class, header with privacy, sign and seal algorithm read back
			{ 0, 23, WrapToken2.class, Rc4StreamToken.class, "020111001000ffff", 7, 7 },
			{ 0, 16, ByteArrayToken.class, InputStreamToken.class, "020104000200ffff", 8, 8 },
			{ 0, 3, ByteArrayToken.class, InputStreamToken.class, "020100000000ffff", 6, 6 },
			{ 7, 3, WrapToken2.class, Rc4StreamToken.class, "020111001000ffff", 7, 7 },
			{ 8, 23, ByteArrayToken.class, InputStreamToken.class, "020104000200ffff", 8, 8 },
			{ 6, 16, ByteArrayToken.class, InputStreamToken.class, "020100000000ffff", 6, 6 },
			{ 9, 16, ByteArrayToken.class, InputStreamToken.class, "020104000200ffff", 8, 8 } };
		for (Object[] c : cases) {
			EncryptionKey key = key((Integer) c[1]);
			Krb5Token3 sealed = Krb5Token3.createTokenFromBytes(1, MSG, 0, 3, new MessageProp((Integer) c[0], true), 0, true, key);
			MessageProp plain = new MessageProp((Integer) c[0], false);
			assertEquals(c[2], sealed.getClass());
			assertEquals(c[3], Krb5Token3.createTokenFromStream(2, new ByteArrayInputStream(MSG), plain, 0, true, key).getClass());
			byte[] header = sealed.buildHeader();
			assertEquals(c[4], HexFormat.of().formatHex(header));
			assertEquals(c[5], CryptoSuite.readSignAlg(Arrays.copyOfRange(header, 2, 4)));
			assertEquals(c[6], CryptoSuite.readSealAlg(Arrays.copyOfRange(header, 4, 6)));
			header = Krb5Token3.createTokenFromBytes(1, MSG, 0, 3, plain, 0, true, key).buildHeader();
			assertEquals(((String) c[4]).substring(0, 8) + "ffffffff", HexFormat.of().formatHex(header));
			assertEquals(9, CryptoSuite.readSealAlg(Arrays.copyOfRange(header, 4, 6)));
		}
		GSSException e = assertThrows(GSSException.class,
				() -> Krb5Token3.createTokenFromBytes(1, MSG, 0, 3, new MessageProp(5, false), 0, true, key(23)));
		assertEquals(GSSException.BAD_QOP, e.getMajor());
	}

	/** A wrap token with a wrong token id, or too short, is refused by the RC4 and the DES decoders. */
	@Test
	void badWrapTokensRaiseGSSException() throws Exception {
		byte[] wrongId = new byte[40];
		wrongId[0] = 1;
		wrongId[1] = 1;
		byte[] shortToken = { 2, 1, 0, 0, -1, -1, -1, -1, 0, 0 };
		for (byte[] b : new byte[][] { wrongId, shortToken }) {
			for (int etype : new int[] { 23, 3 }) {
				byte[] token = Krb5Token3.createTokenFromBytes(1, MSG, 0, 3, new MessageProp(0, false), 0, true, key(etype))
						.wrapToken(b);
				assertThrows(GSSException.class, () -> Krb5Token3.createTokenFromBytes(2, token, 0, token.length,
						new MessageProp(0, false), 0, false, key(etype)).newInstance());
			}
		}
	}

	/**
	 * Joined but ending at hidden algorithm names: DES MIC and wrap at Krb5Token.toDesKey, DES3 MIC and wrap at
	 * Des3EType.des3encrypt (key derivation), RC4 wrap at WrapToken2.computeHmac.
	 */
	@Test
	void hiddenNamePathsFail() {
		MessageProp prop = new MessageProp(0, true);
		Executable[] paths = {
			() -> Krb5WrapToken.create(1, MSG, 0, 3, prop, 0, true, key(3)).encodeToken(),
			() -> Krb5WrapToken.create(1, MSG, 0, 3, prop, 0, true, key(16)).encodeToken(),
			() -> Krb5Token3.createTokenFromBytes(1, MSG, 0, 3, prop, 0, true, key(3)).encodeToken(),
			() -> Krb5Token3.createTokenFromBytes(1, MSG, 0, 3, prop, 0, true, key(16)).encodeToken(),
			() -> Krb5Token3.createTokenFromBytes(1, MSG, 0, 3, prop, 0, true, key(23)).encodeToken() };
		for (Executable p : paths) {
			assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, p).getMajor());
		}
	}
}
