package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * This class encapsulates the code to encrypt and verify sequence
 * numbers that differs between DES, Triple DES and AES keys.
 */

class Krb5ChecksumHelper {

	/**
	 * The debug print interface.
	 */
	private Debug debug = new Debug ();

	/**
	 * The hex dump encoder used to print hex byte buffers.
	 */
	private HexDumpEncoder hexEncoder = new HexDumpEncoder ();

	/**
	 * Computes the encrypted sequence number bytes for an MIC/WRAP token.
	 *
	 * @param seqNum The sequence number for the token.
	 * @param initiator If the sender is initiator.
	 * @param chksum The 8-byte checksum as computed over the token.
	 * @param key The key used to encrypt the sequence number.
	 *
	 * @return a buffer holding the encrypted sequence number
	 * @exception GSSException If a cryptographic error occurs during the
	 * computation.
	 */
	byte[] encryptSequenceNumber (int seqNum, boolean initiator,
			byte[] chksum,
			EncryptionKey key)
		throws GSSException {
		try {
			byte seqNumBytes [] = new byte [8];
			Krb5Token.writeIntLittleEndian (seqNum, seqNumBytes, 0);
			byte init = initiator ? (byte) 0x00 : (byte) 0xFF;
			seqNumBytes [4] = init;
			seqNumBytes [5] = init;
			seqNumBytes [6] = init;
			seqNumBytes [7] = init;
			debug.out (Debug.OPTS_CAT_MARSHAL, Krb5ChecksumHelper.strings[10] + seqNum);
			debug.out (Debug.OPTS_CAT_MARSHAL, seqNumBytes);
			byte encrSeqNumBytes[] = null;
			if (key.getEType () == 16) {
				encrSeqNumBytes = des3Encrypt (seqNumBytes,
						key.getBytes (), chksum, Cipher.ENCRYPT_MODE);
			} else if ((key.getEType () == 17) ||
					(key.getEType () == 18)) {
				encrSeqNumBytes = seqNumBytes;
			} else {
				Cipher cipher = Cipher.getInstance (Krb5ChecksumHelper.strings[13]);
				IvParameterSpec iv = new IvParameterSpec (chksum, 0, Krb5Token.ivLength);
				cipher.init (Cipher.ENCRYPT_MODE,
						Krb5Token.toDesKey (key.getBytes ()),
						iv, new SecureRandom ());
				encrSeqNumBytes = cipher.doFinal (seqNumBytes);
			}
			if (encrSeqNumBytes.length != 8) {
				I18NException.throwGSSException (GSSException.FAILURE, 0,
						Krb5ChecksumHelper.strings[12],
				new Integer [] {
							new Integer (encrSeqNumBytes.length),
							new Integer (8)
						});
			}
			debug.out (Debug.OPTS_CAT_MARSHAL, Krb5ChecksumHelper.strings[14] + hexEncoder.encode (encrSeqNumBytes));
			return encrSeqNumBytes;
		} catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					Krb5ChecksumHelper.strings[11],
					new String [] {
						e.toString ()
					});
		}
		return null;
	}

	/**
	 * Computes the sequence number bytes for inclusion in a MIC/WRAP
	 * token. The sequence number is written big-endian into the last
	 * 4 bytes of an 8-byte buffer; the first bytes stay zero.
	 *
	 * @param seqNum The sequence number for the token.
	 * @param initiator If the sender is initiator.
	 * @param key The key used to compute the MIC/WRAP checksum.
	 *
	 * @return 8 unencrypted sequence number bytes
	 */
	byte[] makeSequenceBytes (int seqNum, boolean initiator,
			EncryptionKey key)
		throws GSSException {
		byte seqNumBytes [] = new byte [8];
		ByteBuffer.wrap (seqNumBytes).putInt (4, seqNum);
		if ((key.getEType () == 17) ||
			(key.getEType () == 18)) {
			debug.out (Debug.OPTS_CAT_MARSHAL, Krb5ChecksumHelper.strings[16] + hexEncoder.encode (seqNumBytes));
		}
		return seqNumBytes;
	}

	/**
	 * Decrypts the sequence number contained within a MIC/WRAP token.
	 *
	 * @param encrSeqNum The encrypted 8-byte sequence number buffer.
	 * @param initiator If the sender is initiator.
	 * @param chksum The 8-byte checksum as computed over the token.
	 * @param key The key used to decrypt the sequence number.
	 *
	 * @return an integer representing the sequence number
	 * @exception GSSException If any cryptographic errors occur during
	 * decryption.
	 */
	int decryptSequenceNumber (byte encrSeqNum[], boolean initiator,
			byte[] chksum,
			EncryptionKey key)
		throws GSSException {
		try {
			byte encrSeqNumBytes[] = new byte [encrSeqNum.length];
			System.arraycopy (encrSeqNum, 0, encrSeqNumBytes, 0, encrSeqNum.length);
			byte decrSeqNumBytes[] = null;
			if (key.getEType () == 16) {
				decrSeqNumBytes = des3Encrypt (encrSeqNumBytes, key.getBytes (),
						chksum, Cipher.DECRYPT_MODE);
			} else if ((key.getEType () == 17) ||
					(key.getEType () == 18)) {
				decrSeqNumBytes = encrSeqNumBytes;
			} else {
				Cipher cipher = Cipher.getInstance (Krb5ChecksumHelper.strings[7]);
				IvParameterSpec iv = new IvParameterSpec (chksum, 0, Krb5Token.ivLength);
				cipher.init (Cipher.DECRYPT_MODE,
						Krb5Token.toDesKey (key.getBytes ()),
						iv, new SecureRandom ());
				decrSeqNumBytes = cipher.doFinal (encrSeqNumBytes);
			}
			if (decrSeqNumBytes.length != 8) {
				I18NException.throwGSSException (GSSException.FAILURE, 0,
						Krb5ChecksumHelper.strings[9],
				new Integer [] {
							new Integer (decrSeqNumBytes.length),
							new Integer (8)
						});
			}
			debug.out (Debug.OPTS_CAT_UNMARSHAL, Krb5ChecksumHelper.strings[4] + hexEncoder.encode (decrSeqNumBytes));
			byte direction = initiator ? (byte) 0xFF : (byte) 0x00;
			for (int i = 4; i < 8; i++) {
				if (decrSeqNumBytes[i] != direction) {
					I18NException.throwGSSException (GSSException.BAD_MIC,
							0, Krb5ChecksumHelper.strings[5]);
				}
			}
			int retval = Krb5Token.readLeInt (decrSeqNumBytes);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, Krb5ChecksumHelper.strings[8] + retval);
			return retval;
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					Krb5ChecksumHelper.strings[6],
					new String [] {
						e.toString ()
					});
		}
		return -1;
	}

	/*
	 * Verifies the sequence number contained within a MIC/WRAP token.
	 *
	 * @param decrSeqNum The 8-byte sequence number buffer.
	 * @param initiator If the sender is initiator.
	 * @param key The key used to compute the MIC/WRAP checksum.
	 *
	 * @return an integer representing the sequence number
	 * @exception GSSException If any errors occur during the verification.
	 */
	int verifySequenceNumber (byte decrSeqNum[], boolean initiator,
			EncryptionKey key)
		throws GSSException {
		try {
			byte seqNumBytes[] = new byte [decrSeqNum.length];
			System.arraycopy (decrSeqNum, 0, seqNumBytes, 0, decrSeqNum.length);
			byte decrSeqNumBytes[] = null;
			if ((key.getEType () == 17) ||
					(key.getEType () == 18)) {
				decrSeqNumBytes = seqNumBytes;
			}
			if (decrSeqNumBytes.length != 8) {
				I18NException.throwGSSException (GSSException.FAILURE, 0,
						Krb5ChecksumHelper.strings[0],
				new Integer [] {
							new Integer (decrSeqNumBytes.length),
							new Integer (8)
						});
			}
			debug.out (Debug.OPTS_CAT_UNMARSHAL, Krb5ChecksumHelper.strings[1] + hexEncoder.encode (decrSeqNumBytes));
			int retval = ByteBuffer.wrap (decrSeqNumBytes).getInt (4);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, Krb5ChecksumHelper.strings[2] + retval);
			return retval;
		} catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					Krb5ChecksumHelper.strings[3],
					new String [] {
						e.toString ()
					});
		}
		return -1;
	}

	/**
	 * Simple helper that performs the Tripple-DES encryption.
	 *
	 * @param src The source bytes to be encrypted.
	 * @param key The key used to encrypt the <code>src</code> buffer.
	 * @param encryptor The bytes used to encrypt the first DES block.
	 * @param mode One of <code>Cipher.ENCRYPT_MODE</code> or
	 *        <code>Cipher.DECRYPT_MODE</code>
	 *
	 * @return the encrypted or decrypted bytes
	 */
	private byte[] des3Encrypt (byte src[], byte key[], byte encryptor[],
			int mode)
		throws Exception {
		if (encryptor.length < 8) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					Krb5ChecksumHelper.strings[15],
			new Integer [] {
						new Integer (encryptor.length),
						new Integer (8)
					});
		}
		byte enc[] = new byte [8];
		System.arraycopy (encryptor, 0, enc, 0, 8);
		return Des3EType.des3encrypt (src, enc, key, mode);
	}

	private static final String[] strings = new String [] {
		"_=bu*4}`*cv{cv{e`4cva_}whuw^Ym",
		"::7-$8y567-$.Ym",
		"_.<rS<l |<r|<p {.1r :-:Ym",
		"}es",
		"_}tu",
		"xe($uy$xe($}7<(se$`u{wYw3<",
		"1}(4se=848",
		"yqK{q",
		"8:}z}8vz=u>(",
		"8:'y/`ww,ww|wx /(|jh<wwu7<",
		"z:i(7}9Xe$(z<_{z|9 ",
		")<z&by",
		"D>xe!u_}u4og@yw$yypg$`e!ew3",
		"ohD,,}sm@oqjbm`DfsXMs",
		"{?i<6{9c$j@$k",
		"q:<q>qye_geys",
		"su88z>pj/=z"
	};
}
