/*
 * Checks AES etypes 17 and 18 against published vectors and against Apache Kerby: n-fold,
 * string-to-key with explicit iteration counts, encryption round trips around CTS block edges, and
 * keyed checksums. The last test checks EType lookup and the default etype lists, which come from
 * krb5.conf and so need TestKdc to have set it.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.PAData;

import java.util.HexFormat;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.junit.jupiter.api.Test;

class AesETypeTest {

	private static final HexFormat HEX = HexFormat.of();

	/** The n-fold vectors of RFC 3961 appendix A.1; an empty input folds to zeros. */
	@Test
	void nFold() {
		String[][] vectors = {
			{ "012345", "8", "be072631276b1955" },
			{ "password", "21", "59429585e66c284b061919421d2cd1ba90a53a4477" },
			{ "Q", "21", "518a54a215a8452a518a54a215a8452a518a54a215" },
			{ "kerberos", "8", "6b65726265726f73" },
			{ "kerberos", "16", "6b65726265726f737b9b5b2b93132b93" },
			{ "kerberos", "21", "8372c236344e5f1550cd0747e15d62ca7a5a3bcea4" } };
		for (String[] v : vectors) {
			// The second column is the output length in bytes, so 8 gives 16 hex digits and 21
			// gives 42.
			assertEquals(v[2], HEX.formatHex(new NFold(v[0]).fold(Integer.parseInt(v[1]))), v[0]);
		}
		// An empty input still gives the requested length, all zero.
		assertArrayEquals(new byte[8], new NFold(new byte[0]).fold(8));
	}

	/** The string-to-key vectors of RFC 3962 appendix B (iteration counts 1 and 1200), as the AS exchange derives keys. */
	@Test
	void stringToKey() throws Exception {
		String[][] vectors = {
			{ "00000001", "17", "42263c6e89f4fc28b8df68ee09799f15" },
			{ "00000001", "18", "fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161" },
			{ "000004b0", "17", "4c01cd46d632d01e6dbe230a01ed642a" },
			{ "000004b0", "18", "55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a" } };
		for (String[] v : vectors) {
			// The params are a 4-byte big-endian iteration count: 00000001 is 1 and 000004b0 is
			// 1200. The salt is passed as its own argument, so the SaltAndParams salt is null.
			EncryptionKey key = EncryptionKey.acquireSecretKey("password".toCharArray(), "ATHENA.MIT.EDUraeburn",
					Integer.parseInt(v[1]), new PAData.SaltAndParams(null, HEX.parseHex(v[0])));
			assertEquals(v[2], HEX.formatHex(key.getBytes()));
		}
	}

	/** CTS edge sizes (0, 1, 16, 17, 32 bytes of plaintext) round-trip and agree with Kerby's AES, checksums too. */
	@Test
	void ctsSizesAgreeWithKerby() throws Exception {
		for (int etype : new int[] { 17, 18 }) {
			AesEType aes = new AesEType(etype);
			// The key is random and new on each run, so the check rests on agreement with Kerby
			// rather than on fixed ciphertexts.
			byte[] key = ConfounderGenerator.generate(aes.keySize());
			EncTypeHandler kerby = EncryptionHandler.getEncHandler(etype);
			for (int size : new int[] { 0, 1, 16, 17, 32 }) {
				byte[] plain = ConfounderGenerator.generate(size);
				byte[] cipher = aes.encrypt(plain, key, 3);
				// The output is a 16-byte confounder, then the plaintext, then a 12-byte checksum,
				// so 0 bytes give 28 and 32 give 60. With the confounder, CTS sees 16, 17, 32, 33
				// and 48 bytes: block edges and one byte past them.
				assertEquals(16 + size + 12, cipher.length);
				aes.decrypt(cipher, key, 3);
				// decrypt keeps its plaintext for decryptedData, so each decrypt is followed by
				// that read.
				assertArrayEquals(plain, aes.decryptedData(null));
				assertArrayEquals(plain, kerby.decrypt(cipher, key, 3));
				// Kerby's ciphertext must also decrypt here, so agreement is checked in both
				// directions.
				aes.decrypt(kerby.encrypt(plain, key, 3), key, 3);
				assertArrayEquals(plain, aes.decryptedData(null));
			}
			byte[] data = ConfounderGenerator.generate(40);
			// Both sides checksum 30 bytes from offset 1 of the 40 with key usage 23; only the
			// argument order differs.
			assertArrayEquals(CheckSumHandler.getCheckSumHandler(aes.checksumType()).checksumWithKey(data, 1, 30, key, 23),
					aes.calculateChecksum(key, 23, data, 1, 30));
		}
	}

	/** Etype 16 is joined and ends at the hidden cipher names of Des3EType; defaults fall back on {18, 17} and follow the keys. */
	@Test
	void etypes() throws Exception {
		EType des3 = EType.getInstance(16);
		assertInstanceOf(Des3EType.class, des3);
		// Etype 16 yields a Des3EType, but its encrypt fails with KrbCryptoException.
		assertThrows(KrbCryptoException.class, () -> des3.encrypt(new byte[8], new byte[24], 1));
		// Etype 23 is refused with return code 14, even though Config accepts 23 in an etype list.
		assertEquals(14, assertThrows(KrbException.class, () -> EType.getInstance(23)).returnCode());
		// The defaults come from krb5.conf, and TestKdc's file sets no etype list, so 18 and 17
		// are the fallback.
		TestKdc.get();
		assertArrayEquals(new int[] { 18, 17 }, EType.getDefaults(""));
		EncryptionKey[] keys = { new EncryptionKey(new byte[16], 17, 1) };
		// When keys are given, the defaults narrow to those keys' etypes; with no keys nothing is
		// left and 14 is thrown.
		assertArrayEquals(new int[] { 17 }, EType.getDefaults("", keys));
		assertEquals(14, assertThrows(KrbException.class, () -> EType.getDefaults("", new EncryptionKey[0])).returnCode());
	}
}
