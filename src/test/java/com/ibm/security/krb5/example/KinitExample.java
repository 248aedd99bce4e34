package com.ibm.security.krb5.example;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.CredentialCache;

import java.io.File;

/**
 * Obtains a TGT for a principal and password from the KDC that krb5.conf names, writes it
 * to a credential cache file and prints the client, server and end time.
 *
 * Run as the README says: it starts a local KDC (Apache Kerby) on 127.0.0.1 with the
 * principal alice@EXAMPLE.COM and a krb5.conf naming it, then logs in as a caller would.
 * Arguments: [cache file] (default: krb5cc_example in the temp folder).
 */
public class KinitExample {

	public static void main(String[] args) throws Exception {
		TestKdc.get();
		String cacheFile = args.length > 0 ? args[0]
				: new File(System.getProperty("java.io.tmpdir"), "krb5cc_example").getPath();

		PrincipalName client = new PrincipalName(TestKdc.clientName());
		KrbAsReqBuilder builder = new KrbAsReqBuilder(client, TestKdc.PASSWORD.toCharArray());
		builder.action();
		Credentials creds = builder.getCreds();
		Credential entry = builder.getCCreds();
		builder.destroy();

		CredentialCache cache = CredentialCache.newCacheAt(client, cacheFile);
		cache.addCredential(entry);
		cache.write();

		System.out.println("client:   " + creds.getClient());
		System.out.println("server:   " + creds.getServer());
		System.out.println("end time: " + new java.util.Date(creds.getEndTime().getTime()));
		System.out.println("cache:    " + cacheFile);
		System.exit(0);
	}
}
