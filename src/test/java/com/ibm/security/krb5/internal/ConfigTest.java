/*
 * Writes a small krb5.conf to a temp file, points java.security.krb5.conf at it and checks what
 * Config.getInstance reads: etype lists, the address flag, KDC lists and the default realm that
 * PrincipalName adds. It then points the property at a missing file. The finally block restores
 * the old value because the property is process-wide and TestKdc relies on it.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.PrincipalName;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigTest {

	/** The krb5.conf rules: etype names, addresses, nested realms, default realm for names without one. */
	@Test
	void readsKrb5Conf() throws Exception {
		String old = System.getProperty("java.security.krb5.conf");
		File f = File.createTempFile("krb5", ".conf");
		try {
			Files.writeString(f.toPath(), "# comment\n[libdefaults]\n default_realm = R.ORG\n"
					+ " default_tkt_enctypes = aes256-cts aes128-cts-hmac-sha1-96 23 unknown\n"
					+ " noaddresses = false\n[realms]\n R.ORG = {\n  kdc = kdc.r.org\n  kdc = kdc2.r.org:750\n }\n");
			System.setProperty("java.security.krb5.conf", f.getPath());
			Config c = Config.getInstance();
			// aes256-cts maps to 18 and the aes128 name to 17, the number 23 passes through, and
			// the unknown name is dropped.
			assertArrayEquals(new int[] { 18, 17, 23 }, c.getDefaultEtypes("default_tkt_enctypes"));
			assertNull(c.getDefaultEtypes("default_tgs_enctypes"));
			assertTrue(c.useAddresses());
			// KDC entries keep their file order and any port suffix.
			assertEquals(List.of("kdc.r.org", "kdc2.r.org:750"), c.getKdcList("R.ORG"));
			PrincipalName p = new PrincipalName("a/b");
			assertArrayEquals(new String[] { "a", "b" }, p.getNameStrings());
			assertEquals("a/b@R.ORG", p.toString());
			// The salt is the realm followed by each name component with no separator: R.ORG + a +
			// b.
			assertEquals("R.ORGab", p.getSalt());

			System.setProperty("java.security.krb5.conf", new File(f.getPath() + ".missing").getPath());
			assertThrows(RealmException.class, () -> Config.getInstance().getDefaultRealm());
			// With no file there is no default realm, and addresses default to off.
			assertFalse(Config.getInstance().useAddresses());
		} finally {
			if (old == null) {
				System.clearProperty("java.security.krb5.conf");
			} else {
				System.setProperty("java.security.krb5.conf", old);
			}
			f.delete();
		}
	}
}
