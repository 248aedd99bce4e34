package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.mech.krb5.Krb5Util;

import javax.security.auth.kerberos.KeyTab;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J5: initial credentials from the test KDC, which requires pre-authentication. */
class KrbAsReqBuilderTest {

	static KeyTab keyTab;
	static PrincipalName alice;

	@BeforeAll
	static void start() throws Exception {
		keyTab = KeyTab.getInstance(TestKdc.get().keytab);
		alice = new PrincipalName(TestKdc.clientName());
	}

	@Test
	void passwordLoginAndStateRules() throws Exception {
		KrbAsReqBuilder b = new KrbAsReqBuilder(alice, TestKdc.PASSWORD.toCharArray());
		assertThrows(IllegalStateException.class, b::getCreds);
		// the password's key, with the default salt, is the KDC's key (the keytab has etype 17)
		assertArrayEquals(EncryptionKey.findKey(17, Krb5Util.keysFromJavaxKeyTab(keyTab, alice)).getBytes(),
				EncryptionKey.findKey(17, b.getKeys(false)).getBytes());
		b.action();
		Credentials c = b.getCreds();
		assertEquals(TestKdc.clientName(), c.getClient().toString());
		assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", c.getServer().toString());
		assertNotNull(c.getSessionKey());
		assertNotNull(c.getTicket().asn1Encode());
		assertTrue(c.getEndTime().getTime() > System.currentTimeMillis());
		assertNotNull(b.getCCreds());
		assertThrows(IllegalStateException.class, () -> b.setTarget(alice));
		assertThrows(IllegalStateException.class, b::action);
		assertThrows(IllegalStateException.class, () -> b.getKeys(false));
	}

	@Test
	void keytabLoginForTarget() throws Exception {
		KrbAsReqBuilder b = new KrbAsReqBuilder(alice, keyTab);
		PrincipalName service = new PrincipalName(TestKdc.serviceName(), PrincipalName.KRB_NT_SRV_HST);
		b.setTarget(service);
		b.setAddresses(HostAddresses.getLocalAddresses());
		Credentials c = b.action().getCreds();
		assertEquals(alice, c.getClient());
		assertEquals(service, c.getServer());
		assertArrayEquals(HostAddresses.getLocalAddresses().asn1Encode(), c.getClientAddresses().asn1Encode());
	}

	@Test
	void failures() throws Exception {
		KrbAsReqBuilder b = new KrbAsReqBuilder(alice, "wrong".toCharArray());
		KrbException e = assertThrows(KrbException.class, b::action);
		// the KDC answers a bad encrypted timestamp with KRB_AP_ERR_BAD_INTEGRITY
		assertEquals(31, e.returnCode());
		assertEquals(31, e.getError().errorCode);

		KDCOptions forwarded = new KDCOptions();
		forwarded.set(2, true);
		b = new KrbAsReqBuilder(alice, TestKdc.PASSWORD.toCharArray());
		b.setOptions(forwarded);
		assertEquals(101, assertThrows(KrbException.class, b::action).returnCode());
	}
}
