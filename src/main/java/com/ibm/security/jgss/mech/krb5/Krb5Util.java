package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Kerberos helpers shared with the rest of the provider.
 */
public class Krb5Util {

	/** The keys of a principal in a keytab. */
	public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal)
			throws KrbException {
		KerberosKey[] kk = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
		EncryptionKey[] keys = new EncryptionKey[kk.length];
		for (int i = 0; i < kk.length; i++) {
			keys[i] = new EncryptionKey(kk[i].getEncoded(), kk[i].getKeyType(), kk[i].getVersionNumber());
		}
		return keys;
	}
}
