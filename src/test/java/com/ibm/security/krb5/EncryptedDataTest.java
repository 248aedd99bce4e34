package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.ConfounderGenerator;
import com.ibm.security.util.DerValue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EncryptedDataTest {

	private static final byte[] PLAIN = "an encrypted timestamp".getBytes(StandardCharsets.UTF_8);

	/** Data encrypted with a key and usage decrypts back after its DER encoding, with etype and kvno (or none). */
	@Test
	void roundTripThroughDer() throws Exception {
		EncryptionKey key = new EncryptionKey(ConfounderGenerator.generate(32), 18, 5);
		EncryptedData back = new EncryptedData(new DerValue(new EncryptedData(key, PLAIN, 1).asn1Encode()));
		assertEquals(18, back.getEType());
		assertEquals(5, back.getKeyVersionNumber());
		assertArrayEquals(PLAIN, back.decrypt(key, 1));
		EncryptionKey noKvno = new EncryptionKey(ConfounderGenerator.generate(16), 17, null);
		back = new EncryptedData(new DerValue(new EncryptedData(noKvno, PLAIN, 1).asn1Encode()));
		assertNull(back.getKeyVersionNumber());
		assertArrayEquals(PLAIN, back.decrypt(noKvno, 1));
	}

	/** A changed ciphertext, a wrong usage or a wrong key fail the integrity check (31); a key of another etype gives 14. */
	@Test
	void failures() throws Exception {
		EncryptionKey key = new EncryptionKey(ConfounderGenerator.generate(32), 18, 1);
		EncryptedData data = new EncryptedData(key, PLAIN, 11);
		byte[] changed = data.getBytes();
		changed[20] ^= 1;
		assertEquals(31, assertThrows(KrbApErrException.class,
				() -> new EncryptedData(18, 1, changed).decrypt(key, 11)).returnCode());
		assertEquals(31, assertThrows(KrbApErrException.class, () -> data.decrypt(key, 12)).returnCode());
		EncryptionKey other = new EncryptionKey(ConfounderGenerator.generate(32), 18, 1);
		assertEquals(31, assertThrows(KrbApErrException.class, () -> data.decrypt(other, 11)).returnCode());
		KrbException e = assertThrows(KrbException.class,
				() -> data.decrypt(new EncryptionKey(new byte[16], 17, 1), 11));
		assertEquals(14, e.returnCode());
		assertFalse(e instanceof KrbApErrException);
	}
}
