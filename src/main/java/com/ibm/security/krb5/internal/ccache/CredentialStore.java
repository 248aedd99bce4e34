package com.ibm.security.krb5.internal.ccache;

/**
 * A store of credentials kept in a file.
 */
public interface CredentialStore {
}
