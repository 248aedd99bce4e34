package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.util.Krb5OutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a credential cache in the standard file format.
 */
class CcacheWriter extends Krb5OutputStream {

	CcacheWriter(OutputStream os, int version) throws IOException {
		super(os, version);
	}

	void writePrincipal(PrincipalName p) throws IOException {
		throw new UnsupportedOperationException();
	}

	void writeCredential(Credential c) throws IOException {
		throw new UnsupportedOperationException();
	}
}
