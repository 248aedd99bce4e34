package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Defines the structure for Kerberos v5 tokens. This is an abstract class
 * that needs to be extended into each type of token.
 */

abstract class Krb5Token {

	/**
	 * Some byte constants used in the code.
	 */
	static final byte zeroByte = (byte) 0x00;
	static final byte ffByte =(byte) 0xFF;

	/**
	 * Some integer constants used in the code.
	 */
	static final int zeroInt = 0;
	static final int twoInt = 2;
	static final int fourInt = 4;
	static final int sixInt = 6;

	/**
	 * Some array constants used in the code.
	 */
	static final byte[] ffPair = new byte[] {ffByte, ffByte};
	protected static byte[] oneByte = new byte[] {(byte) 0x01};
	protected static byte[] twoByte = new byte[] {(byte) 0x02};
	protected static byte[] fourByte = new byte[] {(byte) 0x04};

	static final int one = 1;
	static final int two = 2;
	static final int three = 3;

	/**
	 * Some constants used in the code.
	 */
	static final int keyLength = 8;
	static final int blockSize = 8;
	static final int ivLength = 8;
	static final int aes128KeyLength = 16;

	/**
	 * The key used to encrypt or decrypt the token.
	 */
	protected EncryptionKey key = null;

	/**
	 * The debug interface.
	 */
	protected static Debug debug = new Debug ();

	/**
	 * Converts this object into a byte array.
	 *
	 * @return The computed byte array
	 * @exception GSSException If a problem occurs during the encoding.
	 */
	abstract byte[] encodeToken ()
		throws GSSException;

	/**
	 * Creates a new instance of this class.
	 *
	 * @return The constructed instance
	 * @exception GSSException If a problem occurs during the construction.
	 */
	abstract Krb5Token newInstance ()
		throws GSSException;

	/**
	 * Some constants, values and flags used to assemble the appropriate
	 * Kerberos tokens.
	 */
	protected static final int fifteenInt = 15;
	protected static final int noFlags = 0x00;
	protected static final int usageKeySign = 13;
	protected static final int usageSeal = 0;
	protected static final int statusOk = 0x00;
	protected static final int usageSignAlt = 22;
	protected static final int usageAccept = 23;
	protected static final int usageInit = 24;
	protected static final int usageAcceptor = 25;

	/**
	 * Wraps the on-the-wire token bytes in the GSS-API token header
	 * and returns the ASN.1 encoding.
	 *
	 * @param bytes The token bytes.
	 *
	 * @return The constructed bytes
	 * @exception GSSException If a problem occurs while constructing the token.
	 */
	byte[] wrapToken (byte bytes[])
		throws GSSException {
		TokenHeader token = new TokenHeader (GSSManagerImpl.MECH_TYPE_KRB5, bytes);
		return token.asn1Encode ();
	}

	/**
	 * Extracts the mechanism bytes from the passed in buffer.
	 *
	 * @param buf The buffer to extract the data from.
	 * @param offset The offset within the buffer to start extracting.
	 * @param len The number of bytes to extract.
	 *
	 * @return The mechanism bytes.
	 * @exception GSSException If a problem occurs while extracting.
	 */
	static byte[] extractMechToken (byte buf[], int offset, int len)
		throws GSSException {
		try {
			byte inToken[] = new byte [len];
			System.arraycopy (buf, offset, inToken, 0, len);
			TokenHeader token = new TokenHeader (inToken, true);
			Oid mech = token.getMechanism ();
			if (!mech.equals (GSSManagerImpl.MECH_TYPE_KRB5)) {
				I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN, 0,
						Krb5Token.strings[7],
						new String [] {
							mech.toString (),
							GSSManagerImpl.MECH_TYPE_KRB5.toString ()
						});
			}
			return (token.getMechToken ());
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					Krb5Token.strings[6],
					new String [] {
						e.toString ()
					});
		}
		return null;
	}

	/**
	 * Extracts the mechanism bytes from the passed in stream.
	 *
	 * @param is The stream to extract the data from.
	 *
	 * @return The mechanism bytes.
	 * @exception GSSException If a problem occurs while extracting.
	 */
	static byte[] readMechToken (InputStream is)
		throws GSSException {
		try {
			TokenHeader token = new TokenHeader (is, true);
			Oid mech = token.getMechanism ();
			if (!mech.equals (GSSManagerImpl.MECH_TYPE_KRB5)) {
				I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN, 0,
						Krb5Token.strings[2],
						new String [] {
							mech.toString (),
							GSSManagerImpl.MECH_TYPE_KRB5.toString ()
						});
			}
			return (token.getMechToken ());
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					Krb5Token.strings[3],
					new String [] {
						e.toString ()
					});
		}
		return null;
	}

	/**
	 * Converts a number into an array of little-endian bytes.
	 *
	 * @param num The input number.
	 * @param nbytes The number of bytes (must be <= 4) to represent
	 *               the number.
	 *
	 * @return the constructed byte array
	 */
	static byte[] intToBytesLength (int num, int nbytes) {
		int numlen = nbytes;
		if (numlen > 4 || numlen < 0) {
			numlen = 4;
		}
		if (numlen == 0) {
			return null;
		}
		byte[] out = new byte [numlen];
		for (int i = 0; i < numlen; i++) {
			out[i] = (byte) (num & 0xFF);
			num >>>= 8;
		}
		return out;
	}

	/**
	 * Converts a number into an array of little-endian bytes.
	 *
	 * @param num The input number.
	 *
	 * @return the constructed byte array
	 */
	static byte[] intToBytes (int num) {
		return (Krb5Token.intToBytesLength (num, 4));
	}

	/**
	 * Writes an integer number into an array of little-endian bytes.
	 *
	 * @param num The input number.
	 * @param dst The destination buffer.
	 * @param off The offset at which to write into the buffer.
	 */
	static void writeIntLittleEndian (int num, byte[] dst, int off) {
		for (int i = 0; i < 4; i++) {
			dst[i + off] = (byte) (num & 0xFF);
			num >>>= 8;
		}
	}

	/**
	 * Converts a 4-byte array of little-endian bytes into a number.
	 *
	 * @param buf The input 4-byte array.
	 *
	 * @return the extracted number
	 */
	static int readLeInt (byte[] buf) {
		int t = 0;
		for (int i = 4; --i >= 0; ) {
			t = t << 8 | (buf[i] & 0xFF);
		}
		return t;
	}

	/**
	 * Converts an n-byte array of little-endian bytes into a number.
	 *
	 * @param buf The input n-byte array.
	 * @param n The number of bytes (no greater than 4)
	 *          that need to be extracted.
	 *
	 * @return the extracted number
	 */
	static int readLeIntWithLength (byte[] buf, int n) {
		int t = 0;
		if (n > 4) {
			n = 4;
		} else if (n < 0) {
			return 0;
		}
		for (int i = n; --i >= 0; ) {
			t = t << 8 | (buf[i] & 0xFF);
		}
		return t;
	}

	/**
	 * Converts an 8-byte array into a DES key to be used by the JCE.
	 *
	 * @param key The input 8-byte array.
	 *
	 * @return the DES secret key
	 * @exception GSSException Generally on account of an illegal key.
	 */
	static SecretKey toDesKey (byte[] key)
		throws GSSException {
		try {
			SecretKeyFactory keyfactory;
			keyfactory = SecretKeyFactory.getInstance (Krb5Token.strings[11]);
			return keyfactory.generateSecret (new DESKeySpec (key));
		} catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					Krb5Token.strings[10],
					new String [] {
						e.toString ()
					});
		}
		return null;
	}

	/**
	 * Converts an (n > 8)-byte array into an AES key to be used by the JCE.
	 *
	 * @param key The input n-byte array.
	 *
	 * @return the AES secret key
	 * @exception GSSException Generally on account of an illegal key.
	 */
	static SecretKey toAesKey (byte[] key)
		throws GSSException {
		try {
			SecretKeyFactory keyfactory;
			keyfactory = SecretKeyFactory.getInstance (Krb5Token.strings[8]);
			return keyfactory.generateSecret (new AESKeySpec (key));
		} catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					Krb5Token.strings[9],
					new String [] {
						e.toString ()
					});
		}
		return null;
	}

	/**
	 * Writes the 4 least significant bytes of an integer into
	 * a 4-byte byte array in big-endian format.
	 *
	 * @param num The integer whose least significant bytes need to be written.
	 * @param buf The buffer that will hold the 4 bytes.
	 * @exception IllegalArgumentException If a problem occurs during conversion.
	 */
	static void writeBigEndianInt (int num, byte[] buf) {
		if (buf == null) {
			I18NException.throwIllegalArgumentException (Krb5Token.strings[4]);
		}
		if (buf.length < 4) {
			I18NException.throwIllegalArgumentException (Krb5Token.strings[5],
			new Integer [] {
						new Integer (4)
					});
		}
		buf[0] = (byte) ((num >>> 24) & 0xFF);
		buf[1] = (byte) ((num >>> 16) & 0xFF);
		buf[2] = (byte) ((num >>> 8) & 0xFF);
		buf[3] = (byte) ((num >>> 0) & 0xFF);
	}

	/**
	 * Reads a 4-byte big-endian byte array into an integer.
	 *
	 * @param buf The buffer containing the 4 bytes.
	 *
	 * @return int The integer formed by the 4 bytes.
	 * @exception IllegalArgumentException If a problem occurs during conversion.
	 */
	static int readBigEndianInt (byte[] buf) {
		if (buf == null) {
			I18NException.throwIllegalArgumentException (Krb5Token.strings[0]);
		}
		if (buf.length < 4) {
			I18NException.throwIllegalArgumentException (Krb5Token.strings[1],
			new Integer [] {
						new Integer (4)
					});
		}
		return (buf[0] & 0xFF) << 24 | (buf[1] & 0xFF) << 16 |
			(buf[2] & 0xFF) << 8 | (buf[3] & 0xFF) << 0;
	}

	private static final String[] strings = new String [] {
		"o0=$n7turt5=$=!$x2t",
		"i)+',(j7!`.##7)x-7~",
		"8j#',.(jI:.r7!.-t!.x",
		"\"48>\"%?y=y*reyqyw@$",
		"?;7u!{ox`<{",
		"(<8y(:xk`4{k}!88'xy:yh~+",
		"+cp|uyh-<v{-~<)sc~tuh (r",
		".#m!.:/au",
		"k+mb+",
		"k+`p|kh{gt,k+}h`\"d=<5",
		"e/a'<+e~*\"",
		" )z"
	};
}
