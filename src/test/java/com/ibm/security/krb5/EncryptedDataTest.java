/*
 * Encrypts a text with a random 32-byte etype 18 key and checks the return code that each failed
 * decrypt gives.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.ConfounderGenerator;
import com.ibm.security.util.DerValue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EncryptedDataTest {

	private static final byte[] PLAIN = "an encrypted timestamp".getBytes(StandardCharsets.UTF_8);

	/** A changed ciphertext, a wrong usage or a wrong key fail the integrity check (31); a key of another etype gives 14. */
	@Test
	void failures() throws Exception {
		EncryptionKey key = new EncryptionKey(ConfounderGenerator.generate(32), 18, 1);
		EncryptedData data = new EncryptedData(key, PLAIN, 11);
		byte[] changed = data.asn1Encode();
		// The cipher is the last field of the encoding, so flipping the last bit changes the
		// ciphertext and decrypt fails its integrity check.
		changed[changed.length - 1] ^= 1;
		assertEquals(31, assertThrows(KrbApErrException.class,
				() -> new EncryptedData(new DerValue(changed)).decrypt(key, 11)).returnCode());
		assertEquals(31, assertThrows(KrbApErrException.class, () -> data.decrypt(key, 12)).returnCode());
		EncryptionKey other = new EncryptionKey(ConfounderGenerator.generate(32), 18, 1);
		assertEquals(31, assertThrows(KrbApErrException.class, () -> data.decrypt(other, 11)).returnCode());
		// A 16-byte etype 17 key does not match the data's etype 18, so the failure is a plain
		// KrbException, not the KrbApErrException of the cases above.
		KrbException e = assertThrows(KrbException.class,
				() -> data.decrypt(new EncryptionKey(new byte[16], 17, 1), 11));
		assertEquals(14, e.returnCode());
		assertFalse(e instanceof KrbApErrException);
	}
}
