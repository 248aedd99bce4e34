package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.AesEType;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos encryption key (RFC 4120 EncryptionKey) with its key version number.
 */
public class EncryptionKey implements Cloneable {

	private final int keyType;
	private final byte[] keyValue;
	private final Integer kvno;

	public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
		this.keyValue = keyValue.clone();
		this.keyType = keyType;
		this.kvno = kvno;
	}

	/** Derives the key of a password with the salt and parameters given, else the principal's default salt. */
	public static EncryptionKey acquireSecretKey(PrincipalName cname, char[] password,
			int etype, PAData.SaltAndParams snp) throws KrbException {
		String salt = snp != null && snp.salt != null ? snp.salt : cname.getSalt();
		return stringToKey(password, salt, etype, snp == null ? null : snp.params);
	}

	/** Derives the key of a password with a salt and the string-to-key parameters of snp (may be null). */
	public static EncryptionKey acquireSecretKey(char[] password, String salt,
			int etype, PAData.SaltAndParams snp) throws KrbException, IOException {
		return stringToKey(password, salt, etype, snp == null ? null : snp.params);
	}

	private static EncryptionKey stringToKey(char[] password, String salt, int etype, byte[] params)
			throws KrbException {
		switch (etype) {
		case 16:
			return new EncryptionKey(Des3EType.stringToKey(new String(password), salt), etype, null);
		case 17:
		case 18:
			return new EncryptionKey(new AesEType(etype).stringToKey(password, salt, params), etype, null);
		default:
			throw new KrbException(14);
		}
	}

	/** The key of an etype, the one with the highest key version if several; null if none. */
	public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
		EncryptionKey found = null;
		for (EncryptionKey k : keys) {
			if (k.keyType == etype && (found == null || version(k) > version(found))) {
				found = k;
			}
		}
		return found;
	}

	private static int version(EncryptionKey k) {
		return k.kvno == null ? 0 : k.kvno;
	}

	/** A deep copy. */
	public Object clone() {
		return new EncryptionKey(keyValue, keyType, kvno);
	}

	/** Zeroes the key bytes. */
	public void destroy() {
		Arrays.fill(keyValue, (byte) 0);
	}

	/** A copy of the key bytes. */
	public byte[] getBytes() {
		return keyValue.clone();
	}

	public int getEType() {
		return keyType;
	}

	public int getKeyType() {
		return keyType;
	}

	public Integer getKeyVersionNumber() {
		return kvno;
	}

	/** Parses EncryptionKey ::= SEQUENCE { keytype [0] Int32, keyvalue [1] OCTET STRING }. */
	public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence) {
			throw new Asn1Exception(906);
		}
		DerInputStream in = encoding.getData();
		keyType = field(in, 0).getInteger();
		keyValue = field(in, 1).getOctetString();
		kvno = null;
		if (in.available() > 0) {
			throw new Asn1Exception(906);
		}
	}

	/** Reads an explicitly tagged [n] field and returns its contents. */
	static DerInputStream field(DerInputStream in, int n) throws Asn1Exception, IOException {
		DerValue v = in.getDerValue();
		if (!v.isContextSpecific((byte) n) || !v.isConstructed()) {
			throw new Asn1Exception(906);
		}
		return v.getData();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream type = new DerOutputStream();
		type.putInteger(keyType);
		DerOutputStream value = new DerOutputStream();
		value.putOctetString(keyValue);
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), type);
		seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), value);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, seq);
		return out.toByteArray();
	}
}
