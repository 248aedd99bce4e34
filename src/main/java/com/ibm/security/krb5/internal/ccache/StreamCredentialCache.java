package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.InputStream;

/**
 * A credential cache read from a stream.
 */
class StreamCredentialCache extends CredentialCache {

	StreamCredentialCache(PrincipalName principal, InputStream is) {
		throw new UnsupportedOperationException();
	}

	public Credential getTgt() {
		throw new UnsupportedOperationException();
	}

	public Credential getCredential(PrincipalName name) {
		throw new UnsupportedOperationException();
	}

	public Credential[] getCredentials() {
		throw new UnsupportedOperationException();
	}

	public Credential getCredentialFor(LoginOptions options, PrincipalName p) {
		throw new UnsupportedOperationException();
	}

	public void addCredential(Credential c) {
		throw new UnsupportedOperationException();
	}

	public PrincipalName getPrincipal() {
		throw new UnsupportedOperationException();
	}

	public void write() {
		throw new UnsupportedOperationException();
	}

	public void destroy() {
		throw new UnsupportedOperationException();
	}
}
