package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KeyTab;

/**
 * Kerberos helpers shared with the rest of the provider.
 */
public class Krb5Util {

	public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal)
			throws KrbException {
		throw new UnsupportedOperationException();
	}
}
