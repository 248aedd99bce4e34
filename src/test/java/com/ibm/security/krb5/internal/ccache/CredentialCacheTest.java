/*
 * Tests CredentialCache with credentials from this library's own AS exchange and with caches
 * written by MIT kinit, using MIT klist as an outside reader. A cache is created with newCacheAt,
 * filled with addCredential and saved with write, or loaded with getCacheAt or readCache. getTgt
 * and getCredentialFor look up entries, and addCredential keeps only the newer of two credentials
 * for the same server. The tests also cover the on-disk versions 0x504 and 0x501, bad input, and a
 * destroy that removes only the cache's own file.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.util.DerValue;

class CredentialCacheTest {

	private static final String TGS = "krbtgt/EXAMPLE.COM@EXAMPLE.COM";

	/** Credentials from the AS exchange are written, read back with the same fields and listed by klist. */
	@Test
	void asCredentialsWrittenReadBackAndListed() throws Exception {
		TestKdc kdc = TestKdc.get();
		PrincipalName alice = new PrincipalName(TestKdc.clientName());
		// action returns the builder, so the credentials come from one exchange.
		KrbAsReqBuilder builder = new KrbAsReqBuilder(alice, TestKdc.PASSWORD.toCharArray()).action();
		String path = new File(kdc.dir, "as.cache").getPath();
		CredentialCache cache = CredentialCache.newCacheAt(alice, path);
		cache.addCredential(builder.getCCreds());
		// Nothing reaches the file until write, which comes after the credential is added.
		cache.write();

		CredentialCache back = CredentialCache.getCacheAt(path);
		assertEquals(alice, back.getPrincipal());
		assertEquals(1, back.getCredentials().length);
		assertHolds(builder.getCreds(), back.getCredentials()[0]);
		// klist runs with TestKdc's krb5.conf and must name both the client and the krbtgt server.
		String out = kdc.runTool(null, "klist", "-c", path);
		assertTrue(out.contains(TestKdc.clientName()) && out.contains(TGS), out);
		try (InputStream in = new FileInputStream(path)) {
			// readCache parses the same bytes from a stream, given the expected principal, and
			// getTgt finds the AS credential among them.
			assertHolds(builder.getCreds(), CredentialCache.readCache(alice, in).getTgt());
		}
	}

	/** The cached credential holds the client, server, times, key and ticket of the AS exchange. */
	private static void assertHolds(Credentials creds, Credential c) throws Exception {
		assertEquals(creds.getClient(), c.clientName);
		assertEquals(creds.getServer(), c.serverName);
		// The cached timestamp is the credentials' authentication time.
		assertEquals(creds.getAuthTime(), c.timestamp);
		assertEquals(creds.getEndTime(), c.endTime);
		assertEquals(creds.getSessionKey().getEType(), c.key.getEType());
		assertArrayEquals(creds.getSessionKey().getBytes(), c.key.getBytes());
		assertArrayEquals(creds.getTicket().asn1Encode(), c.ticket.asn1Encode());
	}

	/** A kinit cache (0x504) is read, its TGT found by name and flags, replaced by a newer one, and written back with an address in 0x504 and 0x501. */
	@Test
	void kinitCacheReadReplacedAndWrittenBack() throws Exception {
		TestKdc kdc = TestKdc.get();
		File f = new File(kdc.dir, "kinit.cache");
		// TestKdc.kinit turns pre-authentication off while it runs and leaves a 0x504 cache
		// holding one TGT.
		kdc.kinit(f);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f, true))) { // an MIT configuration entry
			// Each principal is written as name type 1, then a component count one less than the
			// number of strings, then the length-prefixed strings with the realm first. The second
			// principal is the configuration entry's server name.
			for (String[] p : new String[][] { { "EXAMPLE.COM", "alice" }, { "X-CACHECONF:", "krb5_ccache_conf_data", "pa_type", TGS } }) {
				out.writeInt(1);
				out.writeInt(p.length - 1);
				for (String s : p) {
					out.writeInt(s.length());
					out.writeBytes(s);
				}
			}
			// These fields add up to 35 zero bytes.
			out.write(new byte[2 + 4 + 16 + 1 + 4 + 4 + 4]); // no key, times, is-skey, flags, addresses, authdata
			out.writeInt(1);
			out.writeBytes("2"); // its data in place of the ticket
			// An empty second ticket ends the entry.
			out.writeInt(0);
		}
		CredentialCache cache = CredentialCache.getCacheAt(f.getPath());
		assertEquals(TestKdc.clientName(), cache.getPrincipal().toString());
		// The configuration entry is skipped, so only kinit's TGT is counted.
		assertEquals(1, cache.getCredentials().length);
		Credential tgt = cache.getTgt();
		assertEquals(TGS, tgt.serverName.toString());
		LoginOptions opts = new LoginOptions();
		opts.set(8, true); // renewable: kinit's ticket is
		// getCredentialFor returns that same object while the TGT's flags cover every requested
		// option, and null once one of them is missing.
		assertSame(tgt, cache.getCredentialFor(opts, tgt.serverName));
		opts.set(1, true); // forwardable: it is not
		assertNull(cache.getCredentialFor(opts, tgt.serverName));

		// Each copy is read again from the file, so it is a separate object with the same server;
		// only its timestamp is changed.
		Credential older = CredentialCache.getCacheAt(f.getPath()).getTgt();
		older.timestamp = new KerberosTime(tgt.timestamp.getTime() - 1000);
		cache.addCredential(older);
		// An older credential for the same server is ignored.
		assertArrayEquals(new Credential[] { tgt }, cache.getCredentials());
		Credential newer = CredentialCache.getCacheAt(f.getPath()).getTgt();
		newer.timestamp = new KerberosTime(tgt.timestamp.getTime() + 1000);
		cache.addCredential(newer);
		// A newer one replaces the existing entry instead of being added as a second one.
		assertSame(newer, cache.getCredentials()[0]);
		assertEquals(1, cache.getCredentials().length);

		newer.addresses = new HostAddresses(new DerValue(new byte[] { 0x30, 15, 0x30, 13, (byte) 0xA0, 3, 2, 1, 2,
				(byte) 0xA1, 6, 4, 4, 127, 0, 0, 1 })); // IPv4 127.0.0.1
		for (int version : new int[] { 0x504, 0x501 }) {
			// The same cache is written in both versions. klist -a -n must show the address as a
			// number, and reading the file back must keep the ticket, key, time and addresses.
			cache.version = version;
			cache.write();
			String out = kdc.runTool(null, "klist", "-a", "-n", "-c", f.getPath());
			assertTrue(out.contains(TGS) && out.contains("127.0.0.1"), out);
			Credential back = CredentialCache.getCacheAt(f.getPath()).getTgt(); // 0x501 has no name types
			assertArrayEquals(newer.ticket.asn1Encode(), back.ticket.asn1Encode());
			assertArrayEquals(newer.key.getBytes(), back.key.getBytes());
			assertEquals(newer.timestamp, back.timestamp);
			assertArrayEquals(newer.addresses.asn1Encode(), back.addresses.asn1Encode());
		}
	}

	/** An unsupported version or a cut file raises IOException, a missing file gives null, destroy deletes its own file. */
	@Test
	void errorsAndDestroy() throws Exception {
		TestKdc kdc = TestKdc.get();
		assertThrows(IOException.class, () -> CredentialCache.readCache(null,
				new ByteArrayInputStream(new byte[] { 5, 5, 0, 0, 0, 1 })));
		File f = new File(kdc.dir, "destroy.cache");
		// A missing file gives null, not an exception.
		assertNull(CredentialCache.getCacheAt(f.getPath()));
		kdc.kinit(f);
		byte[] whole = Files.readAllBytes(f.toPath());
		// A real cache with its last two bytes cut off must fail while being read, not return a
		// partial credential.
		assertThrows(IOException.class, () -> CredentialCache.readCache(null,
				new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 2))));
		CredentialCache cache = CredentialCache.getCacheAt(f.getPath());
		File other = new File(kdc.dir, "other.cache");
		// A second cache file in the same folder shows that destroy deletes only its own path.
		CredentialCache.newCacheAt(cache.getPrincipal(), other.getPath());
		cache.destroy();
		assertFalse(f.exists());
		assertTrue(other.exists());
	}
}
