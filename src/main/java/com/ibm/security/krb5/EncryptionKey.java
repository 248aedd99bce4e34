package com.ibm.security.krb5;

import com.ibm.security.util.DerValue;

import com.ibm.security.krb5.internal.PAData;

import java.io.IOException;

/**
 * A Kerberos encryption key (RFC 4120 EncryptionKey) with its key version number.
 */
public class EncryptionKey implements Cloneable {

	public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
		throw new UnsupportedOperationException();
	}

	public static EncryptionKey acquireSecretKey(PrincipalName cname, char[] password,
			int etype, PAData.SaltAndParams snp) throws KrbException {
		throw new UnsupportedOperationException();
	}

	public static EncryptionKey acquireSecretKey(char[] password, String salt,
			int etype, PAData.SaltAndParams snp) throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	public static EncryptionKey findKey(int etype, EncryptionKey[] keys) throws KrbException {
		throw new UnsupportedOperationException();
	}

	public Object clone() {
		throw new UnsupportedOperationException();
	}

	public void destroy() {
		throw new UnsupportedOperationException();
	}

	public byte[] getBytes() {
		throw new UnsupportedOperationException();
	}

	public int getEType() {
		throw new UnsupportedOperationException();
	}

	public int getKeyType() {
		throw new UnsupportedOperationException();
	}

	public Integer getKeyVersionNumber() {
		throw new UnsupportedOperationException();
	}

	public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}
}
