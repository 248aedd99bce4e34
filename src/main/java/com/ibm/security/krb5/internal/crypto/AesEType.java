/*
 * Implements the RFC 3962 AES encryption types with the RFC 3961 simplified profile. Each
 * operation derives per-usage subkeys from the base key with deriveKey. Encryption puts a random
 * 16-byte confounder before the data, enciphers that with CBC ciphertext stealing in cts, and
 * appends a 12-byte truncated HMAC-SHA1 of the plaintext. Decrypt stores its result in the
 * decrypted field, so decryptedData must be called on the same instance after a successful
 * decrypt. stringToKey turns a password into a base key through PBKDF2 and the same derivation.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES128-CTS-HMAC-SHA1-96 (etype 17) and AES256-CTS-HMAC-SHA1-96 (etype 18) of RFC 3962.
 */
public final class AesEType extends EType {

	private static final int BLOCK = 16;
	private static final int MAC_SIZE = 12;
	private static final byte[] KERBEROS = "kerberos".getBytes(StandardCharsets.US_ASCII);

	private final int eType;
	/**
	 * Set only by a decrypt whose MAC matched; a failing decrypt leaves the previous value.
	 */
	private byte[] decrypted;

	/** Creates etype 17 or 18. */
	public AesEType(int eType) {
		// Only 17 and 18 get through, so keySize and checksumType can treat anything other than 17
		// as 18.
		if (eType != 17 && eType != 18) {
			throw new IllegalArgumentException("Not an AES etype: " + eType);
		}
		this.eType = eType;
	}

	@Override
	public int eType() {
		return eType;
	}

	@Override
	public int keyType() {
		return eType;
	}

	@Override
	public int keySize() {
		return eType == 17 ? 16 : 32;
	}

	@Override
	public int blockSize() {
		return BLOCK;
	}

	@Override
	public int confounderSize() {
		return BLOCK;
	}

	@Override
	public int minimumPadSize() {
		return 0;
	}

	@Override
	public int checksumSize() {
		return MAC_SIZE;
	}

	@Override
	public int checksumType() {
		return eType == 17 ? 15 : 16;
	}

	@Override
	public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException {
		return null;
	}

	/** HMAC-SHA1-96 of data[offset..offset+length) with Kc = DK(key, usage | 0x99). */
	public byte[] calculateChecksum(byte[] key, int usage, byte[] data, int offset, int length)
			throws KrbCryptoException {
		checkKey(key);
		byte[] kc = deriveKey(key, usage, 0x99);
		try {
			return hmac(kc, data, offset, length);
		} finally {
			// The derived checksum key is wiped in finally, even when hmac throws.
			Arrays.fill(kc, (byte) 0);
		}
	}

	@Override
	public byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
		throw new UnsupportedOperationException("AES encryption needs a key usage");
	}

	@Override
	public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
		throw new UnsupportedOperationException("AES encryption needs a key usage");
	}

	@Override
	public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
		return encrypt(data, key, null, usage);
	}

	/** Returns CTS(Ke, confounder | data) followed by HMAC-SHA1-96(Ki, confounder | data). */
	@Override
	public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
		checkKey(key);
		// The 16-byte confounder keeps the plaintext at least one block long, as cts needs; e.g. 5
		// data bytes give 21 plaintext bytes, 21 ciphertext bytes and a 33-byte result.
		byte[] plain = new byte[BLOCK + data.length];
		System.arraycopy(ConfounderGenerator.generate(BLOCK), 0, plain, 0, BLOCK);
		System.arraycopy(data, 0, plain, BLOCK, data.length);
		// Ke uses kind 0xAA and Ki 0x55; for usage 2 the Ke constant is 00 00 00 02 AA.
		byte[] ke = deriveKey(key, usage, 0xAA);
		byte[] ki = deriveKey(key, usage, 0x55);
		try {
			byte[] c = cts(ke, ivec, plain, true);
			byte[] out = Arrays.copyOf(c, c.length + MAC_SIZE);
			// The MAC covers the plaintext, not the ciphertext, so decrypt can check it only after
			// deciphering.
			System.arraycopy(hmac(ki, plain, 0, plain.length), 0, out, c.length, MAC_SIZE);
			return out;
		} finally {
			Arrays.fill(ke, (byte) 0);
			Arrays.fill(ki, (byte) 0);
			Arrays.fill(plain, (byte) 0);
		}
	}

	@Override
	public void decrypt(byte[] cipher, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
		throw new UnsupportedOperationException("AES decryption needs a key usage");
	}

	@Override
	public void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException {
		throw new UnsupportedOperationException("AES decryption needs a key usage");
	}

	@Override
	public void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
		decrypt(cipher, key, null, usage);
	}

	/** Decrypts and checks the HMAC; decryptedData() then returns the plaintext without confounder. */
	@Override
	public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
			throws KrbApErrException, KrbCryptoException {
		checkKey(key);
		// Shorter input cannot hold a confounder block plus the MAC, and would give cts less than
		// one block.
		if (cipher.length < BLOCK + MAC_SIZE) {
			throw new KrbApErrException(31);
		}
		// The last 12 bytes are the MAC; the rest is CTS ciphertext as long as the plaintext.
		int len = cipher.length - MAC_SIZE;
		byte[] ke = deriveKey(key, usage, 0xAA);
		byte[] ki = deriveKey(key, usage, 0x55);
		try {
			byte[] plain = cts(ke, ivec, Arrays.copyOf(cipher, len), false);
			byte[] mac = hmac(ki, plain, 0, plain.length);
			// A mismatch raises the same error as too-short input.
			if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(cipher, len, cipher.length))) {
				throw new KrbApErrException(31);
			}
			// Drops the 16-byte confounder, leaving exactly the data given to encrypt.
			decrypted = Arrays.copyOfRange(plain, BLOCK, plain.length);
		} finally {
			Arrays.fill(ke, (byte) 0);
			Arrays.fill(ki, (byte) 0);
		}
	}

	@Override
	public byte[] decryptedData(byte[] data) {
		return decrypted;
	}

	/** The string-to-key of RFC 3962: DK(PBKDF2-HMAC-SHA1(password, salt, iterations), "kerberos"). */
	public byte[] stringToKey(char[] password, String salt, byte[] s2kparams) throws KrbCryptoException {
		// Used when no parameters are given; parameters are a 4-byte big-endian count, e.g. 00 01
		// 00 00 gives 65536.
		int iterations = 4096;
		if (s2kparams != null) {
			if (s2kparams.length != 4) {
				throw new KrbCryptoException("Bad AES string-to-key parameters", true);
			}
			iterations = (s2kparams[0] & 0xFF) << 24 | (s2kparams[1] & 0xFF) << 16
					| (s2kparams[2] & 0xFF) << 8 | s2kparams[3] & 0xFF;
		}
		byte[] tkey = null;
		try {
			// The salt is encoded as UTF-8, and the PBKDF2 output length is the key size in bits,
			// 128 or 256.
			PBEKeySpec spec = new PBEKeySpec(password, salt.getBytes(StandardCharsets.UTF_8),
					iterations, keySize() * 8);
			tkey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			spec.clearPassword();
			// The PBKDF2 output is not the key itself: it goes through DK with the constant
			// "kerberos", and tkey is then wiped in finally.
			return deriveKey(tkey, KERBEROS);
		} catch (GeneralSecurityException e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			if (tkey != null) {
				Arrays.fill(tkey, (byte) 0);
			}
		}
	}

	/** DK(key, usage | kind) of RFC 3961 with the 5-byte well-known constant. */
	private byte[] deriveKey(byte[] key, int usage, int kind) throws KrbCryptoException {
		// The usage goes most significant byte first, then the kind byte.
		return deriveKey(key, new byte[] { (byte) (usage >>> 24), (byte) (usage >>> 16),
				(byte) (usage >>> 8), (byte) usage, (byte) kind });
	}

	/** DK(key, constant) = DR(key, constant): AES of the 16-byte n-fold of the constant, chained. */
	private byte[] deriveKey(byte[] key, byte[] constant) throws KrbCryptoException {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			// The constant is n-folded to one AES block, which starts the chain.
			byte[] block = new NFold(constant).fold(BLOCK);
			byte[] out = new byte[key.length];
			// Each output block is the encryption of the previous one; a 16-byte key takes one
			// block and a 32-byte key two, so the result has the base key's length.
			for (int i = 0; i < out.length; i += BLOCK) {
				block = c.doFinal(block);
				System.arraycopy(block, 0, out, i, BLOCK);
			}
			return out;
		} catch (GeneralSecurityException e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * AES in CBC mode with ciphertext stealing (RFC 3962): the last two blocks swapped and the
	 * last one cut to the length of the last, partial block; a single block is plain CBC.
	 */
	private static byte[] cts(byte[] key, byte[] ivec, byte[] in, boolean encrypt) throws KrbCryptoException {
		int len = in.length;
		// n is the block count rounded up and tail the length of the last block, 1 to 16; for 20
		// bytes n is 2, tail 4, prev 0 and last 16.
		int n = (len + BLOCK - 1) / BLOCK;
		int tail = len - (n - 1) * BLOCK;
		try {
			SecretKeySpec k = new SecretKeySpec(key, "AES");
			// A null ivec means a zero IV; an ivec of another length makes init fail, which is
			// reported as KrbCryptoException.
			IvParameterSpec iv = new IvParameterSpec(ivec == null ? new byte[BLOCK] : ivec);
			Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
			// Inputs here are never under one block, because encrypt adds a confounder and decrypt
			// rejects short input, so NoPadding does not fail.
			if (n == 1) {
				cbc.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k, iv);
				return cbc.doFinal(in);
			}
			byte[] buf = new byte[n * BLOCK];
			int last = (n - 1) * BLOCK;
			int prev = (n - 2) * BLOCK;
			if (encrypt) {
				// buf is zero-padded to whole blocks; for 20 bytes the output is c[16..32)
				// followed by c[0..4). When the length is a multiple of 16, tail is 16 and the
				// last two blocks are simply swapped.
				System.arraycopy(in, 0, buf, 0, len);
				cbc.init(Cipher.ENCRYPT_MODE, k, iv);
				byte[] c = cbc.doFinal(buf);
				byte[] out = new byte[len];
				System.arraycopy(c, 0, out, 0, prev);
				System.arraycopy(c, last, out, prev, BLOCK);
				System.arraycopy(c, prev, out, last, tail);
				return out;
			}
			// Rebuild the plain CBC ciphertext: the swapped-in last block, decrypted,
			// ends with the bytes cut from the block before it.
			Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
			ecb.init(Cipher.DECRYPT_MODE, k);
			// For 20 bytes: d decrypts in[0..16), and buf becomes in[16..20), d[4..16), in[0..16)
			// before the CBC pass.
			byte[] d = ecb.doFinal(in, prev, BLOCK);
			System.arraycopy(in, 0, buf, 0, prev);
			System.arraycopy(in, last, buf, prev, tail);
			System.arraycopy(d, tail, buf, prev + tail, BLOCK - tail);
			System.arraycopy(in, prev, buf, last, BLOCK);
			cbc.init(Cipher.DECRYPT_MODE, k, iv);
			// Returning only len bytes cuts off the zero padding added before encryption.
			return Arrays.copyOf(cbc.doFinal(buf), len);
		} catch (GeneralSecurityException e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	private static byte[] hmac(byte[] key, byte[] data, int offset, int length) throws KrbCryptoException {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			mac.update(data, offset, length);
			// HMAC-SHA1 gives 20 bytes; only the first 12 are kept.
			return Arrays.copyOf(mac.doFinal(), MAC_SIZE);
		} catch (GeneralSecurityException e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	private void checkKey(byte[] key) throws KrbCryptoException {
		// A null key or one of the wrong length is rejected before any derivation.
		if (key == null || key.length != keySize()) {
			throw new KrbCryptoException("Bad key length for etype " + eType, true);
		}
	}
}
