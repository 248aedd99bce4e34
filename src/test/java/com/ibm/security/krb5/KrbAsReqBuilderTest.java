/*
 * Runs the AS exchange of KrbAsReqBuilder against the shared TestKdc, logging alice in by password
 * and by keytab. Each test makes a builder, may set a target, addresses or options, calls action
 * once and then reads getCreds or getCCreds. The first test also checks that reading before
 * action, or changing the builder after it, throws IllegalStateException. Failures are checked
 * through KrbException return codes. The last test puts a UDP responder on the KDC's port to force
 * a retry over TCP.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.security.auth.kerberos.KeyTab;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Initial credentials from the test KDC, which requires pre-authentication. */
class KrbAsReqBuilderTest {

	/**
	 * Loaded once from the keytab that TestKdc exports and shared by all tests; it holds alice's
	 * keys used for both login and comparison.
	 */
	static KeyTab keyTab;
	static PrincipalName alice;

	/**
	 * TestKdc.get starts the KDC and sets java.security.krb5.conf before any builder is made, so
	 * every test talks to that KDC.
	 */
	@BeforeAll
	static void start() throws Exception {
		keyTab = KeyTab.getInstance(TestKdc.get().keytab);
		alice = new PrincipalName(TestKdc.clientName());
	}

	@Test
	void passwordLoginAndStateRules() throws Exception {
		KrbAsReqBuilder b = new KrbAsReqBuilder(alice, TestKdc.PASSWORD.toCharArray());
		// Credentials exist only after action, so reading them first is a state error.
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
		// Once action has run the builder is finished: retargeting, a second action and asking for
		// the password keys all throw.
		assertThrows(IllegalStateException.class, () -> b.setTarget(alice));
		assertThrows(IllegalStateException.class, b::action);
		assertThrows(IllegalStateException.class, () -> b.getKeys(false));
	}

	@Test
	void keytabLoginForTarget() throws Exception {
		KrbAsReqBuilder b = new KrbAsReqBuilder(alice, keyTab);
		// The target replaces the default krbtgt server, so the ticket is issued straight for the
		// service.
		PrincipalName service = new PrincipalName(TestKdc.serviceName(), PrincipalName.KRB_NT_SRV_HST);
		b.setTarget(service);
		b.setAddresses(HostAddresses.getLocalAddresses());
		Credentials c = b.action().getCreds();
		assertEquals(alice, c.getClient());
		assertEquals(service, c.getServer());
		// Addresses are compared by their DER encoding, so order and types must match what was
		// sent.
		assertArrayEquals(HostAddresses.getLocalAddresses().asn1Encode(), c.getClientAddresses().asn1Encode());
	}

	@Test
	void failures() throws Exception {
		KrbAsReqBuilder b = new KrbAsReqBuilder(alice, "wrong".toCharArray());
		KrbException e = assertThrows(KrbException.class, b::action);
		// the KDC answers a bad encrypted timestamp with KRB_AP_ERR_BAD_INTEGRITY
		assertEquals(31, e.returnCode());
		// The KRBError from the KDC is kept on the exception and carries the same code that
		// returnCode gives.
		assertEquals(31, e.getError().errorCode);

		KDCOptions forwarded = new KDCOptions();
		forwarded.set(2, true);
		b = new KrbAsReqBuilder(alice, TestKdc.PASSWORD.toCharArray());
		b.setOptions(forwarded);
		// With the option at index 2 set, the exchange fails with return code 101, a code that
		// KrbExceptionTest shows has no message text.
		assertEquals(101, assertThrows(KrbException.class, b::action).returnCode());
	}

	/** A KDC whose UDP side answers KRB_ERR_RESPONSE_TOO_BIG (52) is asked again over TCP. */
	@Test
	void responseTooBigOverUdpIsRetriedOverTcp() throws Exception {
		TestKdc kdc = TestKdc.get();
		// Copies the test krb5.conf with udp_preference_limit raised, so small requests go by UDP
		// first; the shared file's limit of 1 sends every request by TCP.
		File conf = new File(kdc.dir, "udp-krb5.conf");
		Files.writeString(conf.toPath(), Files.readString(kdc.krb5Conf.toPath())
				.replace("udp_preference_limit = 1\n", "udp_preference_limit = 65535\n"));
		byte[] tooBig = new KRBError(null, PrincipalName.tgsService(TestKdc.REALM, TestKdc.REALM),
				new KerberosTime(System.currentTimeMillis()), 0, 52, null, null).asn1Encode();
		int[] datagrams = new int[1];
		// TestKdc turns UDP off, so the KDC's port is free on UDP and this socket can take it.
		// Closing the socket at the end of the try makes receive throw, which ends the answering
		// thread.
		try (DatagramSocket udp = new DatagramSocket(kdc.port, InetAddress.getByName("127.0.0.1"))) {
			Thread answer = new Thread(() -> {
				try {
					for (;;) {
						DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
						udp.receive(p);
						datagrams[0]++;
						// Every datagram gets the same error 52, whatever it asked.
						udp.send(new DatagramPacket(tooBig, tooBig.length, p.getSocketAddress()));
					}
				} catch (Exception closed) {
				}
			});
			answer.start();
			// Config reads the file this property names, so the builder below uses the UDP-first
			// copy; the finally block restores the shared file for later tests.
			System.setProperty("java.security.krb5.conf", conf.getPath());
			Credentials c = new KrbAsReqBuilder(alice, TestKdc.PASSWORD.toCharArray()).action().getCreds();
			assertEquals(alice, c.getClient());
			// both requests (without and with pre-authentication) went by UDP first
			assertEquals(2, datagrams[0]);
		} finally {
			System.setProperty("java.security.krb5.conf", kdc.krb5Conf.getAbsolutePath());
		}
	}
}
