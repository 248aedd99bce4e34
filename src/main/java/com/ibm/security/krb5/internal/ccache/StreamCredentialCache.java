package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;

/**
 * A credential cache read from a stream. It lives in memory only: write()
 * writes nothing and destroy() empties it.
 */
class StreamCredentialCache extends CredentialCache {

	/** Reads the cache; a principal given must match the cache's. */
	StreamCredentialCache(PrincipalName principal, InputStream is) throws IOException, KrbException {
		this.principal = principal;
		load(new CcacheReader(is));
	}

	/** The last ticket-granting ticket of its own realm. */
	public Credential getTgt() {
		for (int i = credentials.size() - 1; i >= 0; i--) {
			PrincipalName s = credentials.elementAt(i).serverName;
			try {
				if (s.getRealm() != null
						&& PrincipalName.tgsService(s.getRealmString(), s.getRealmString()).match(s))
					return credentials.elementAt(i);
			} catch (KrbException e) {
			}
		}
		return null;
	}

	public Credential getCredential(PrincipalName name) {
		return getCredentialFor(null, name);
	}

	public Credential[] getCredentials() {
		return credentials.isEmpty() ? null : credentials.toArray(new Credential[0]);
	}

	/** The first credential for the service p whose flags match the options (if any). */
	public Credential getCredentialFor(LoginOptions options, PrincipalName p) {
		for (Credential c : credentials) {
			if (p.match(c.serverName) && (options == null || c.flags.match(options)))
				return c;
		}
		return null;
	}

	/** Adds a credential; it replaces an older one for the same service. */
	public void addCredential(Credential c) {
		Credential old = getCredential(c.serverName);
		if (old != null && c.timestamp.getTime() < old.timestamp.getTime())
			return;
		credentials.remove(old);
		credentials.addElement(c);
	}

	public PrincipalName getPrincipal() {
		return principal;
	}

	/** A stream cache has nothing to write to: does nothing. */
	public void write() {
	}

	/** Empties the cache; there is no file to delete. */
	public void destroy() {
		credentials.clear();
		principal = null;
	}
}
