package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.util.Krb5InputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a credential cache in the standard file format.
 */
class CcacheReader extends Krb5InputStream {

	CcacheReader(InputStream is) {
		super(is);
	}

	int readVersion() throws IOException {
		throw new UnsupportedOperationException();
	}

	CcacheHeader readHeader() throws IOException {
		throw new UnsupportedOperationException();
	}

	PrincipalName readPrincipal() throws IOException {
		throw new UnsupportedOperationException();
	}

	Credential readCredential() throws IOException {
		throw new UnsupportedOperationException();
	}
}
