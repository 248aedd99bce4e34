/*
 * Encrypts data under a key into an RFC 4120 EncryptedData, decodes one from DER, encodes it back
 * and decrypts it. The etype and key version come from the key when encrypting, or from the [0]
 * and optional [1] fields when decoding; the cipher bytes stay private and getBytes hands out
 * copies.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import com.ibm.security.krb5.internal.crypto.EType;

import java.io.IOException;

/**
 * Kerberos encrypted data (RFC 4120 EncryptedData).
 */
public class EncryptedData {

	private final int eType;
	private final Integer kvno;
	private final byte[] cipher;

	public EncryptedData(EncryptionKey key, byte[] plainText, int usage)
			throws KrbException, IOException {
		this(key, plainText, null, usage);
	}

	/** Encrypts with the key's etype and an initial vector (null for the default). */
	public EncryptedData(EncryptionKey key, byte[] plainText, byte[] ivec, int usage)
			throws KrbException {
		eType = key.getEType();
		// The kvno is taken from the key, so a key with no version number gives an encoding with
		// no [1] field.
		kvno = key.getKeyVersionNumber();
		cipher = EType.getInstance(eType).encrypt(plainText, key.getBytes(), ivec, usage);
	}

	/** The cipher bytes. */
	public byte[] getBytes() {
		// A copy, so callers cannot change the stored ciphertext.
		return cipher.clone();
	}

	/** Encodes EncryptedData ::= SEQUENCE { etype [0] Int32, kvno [1] UInt32 OPTIONAL, cipher [2] OCTET STRING }. */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream seq = new DerOutputStream();
		DerOutputStream f = new DerOutputStream();
		f.putInteger(eType);
		seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), f);
		// The optional kvno is written only when known; the decoding constructor mirrors this by
		// checking for the [1] tag.
		if (kvno != null) {
			f = new DerOutputStream();
			f.putInteger(kvno);
			seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), f);
		}
		f = new DerOutputStream();
		f.putOctetString(cipher);
		seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), f);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, seq);
		return out.toByteArray();
	}

	/** DES-CBC-CRC, DES-CBC-MD4 and DES-CBC-MD5. */
	public static boolean isDesEncType(int eType) {
		return eType == 1 || eType == 2 || eType == 3;
	}

	/** RC4-HMAC and RC4-HMAC-EXP. */
	public static boolean isRc4HMacEncType(int eType) {
		return eType == 23 || eType == 24;
	}

	public EncryptedData(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence) {
			throw new Asn1Exception(906);
		}
		DerInputStream in = encoding.getData();
		eType = EncryptionKey.field(in, 0).getInteger();
		// 0xA1 is the DER tag byte of a constructed context [1] field, so peeking at it tells
		// whether the optional kvno is present before [2] is read.
		if (in.peekByte() == 0xA1) {
			kvno = EncryptionKey.field(in, 1).getInteger();
		} else {
			kvno = null;
		}
		cipher = EncryptionKey.field(in, 2).getOctetString();
		// Bytes left over after the [2] field make the whole encoding invalid.
		if (in.available() > 0) {
			throw new Asn1Exception(906);
		}
	}

	/** Decrypts with the key and key usage; a failed integrity check raises KrbApErrException(31). */
	public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
		// A key of a different etype is refused before any cipher work is done.
		if (key.getEType() != eType) {
			throw new KrbException(14);
		}
		EType e = EType.getInstance(eType);
		e.decrypt(cipher, key.getBytes(), usage);
		// The plaintext is read back through decryptedData on the same EType instance that ran
		// decrypt; the return value of decrypt is not used.
		return e.decryptedData(null);
	}

	public int getEType() {
		return eType;
	}
}
