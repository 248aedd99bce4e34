package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credential;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * The reply of the KDC to an AS request.
 */
class KrbAsRep {

	KrbAsRep(byte[] reply) throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	void decrypt(KeyTab keyTab, KrbAsReq asReq, PrincipalName cname)
			throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	void decrypt(char[] password, KrbAsReq asReq, PrincipalName cname)
			throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	PAData[] getPA() {
		throw new UnsupportedOperationException();
	}

	Credentials getCreds() {
		throw new UnsupportedOperationException();
	}

	Credential getCCreds() {
		throw new UnsupportedOperationException();
	}
}
