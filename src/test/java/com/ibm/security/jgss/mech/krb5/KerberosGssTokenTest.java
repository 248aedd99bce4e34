/*
 * Exercises the Kerberos GSS context token in several ways. An initial token built from a service
 * ticket from the test KDC is given to the standard GSSManager acceptor, and its reply is parsed
 * back. AP-REP and KRB-ERROR tokens are framed, unframed and reparsed. The checksum parser is
 * driven with hand-built little-endian fields. Bad versions, lengths and headers are checked for
 * the GSSException major code they raise. The helpers checksum, krbCred and tlv build these inputs
 * by hand, not with the classes under test.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.util.DerOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class KerberosGssTokenTest {

	/** An initial context token from a KDC service ticket is accepted by the JDK's Kerberos acceptor, whose AP-REP parses back. */
	@Test
	void initialTokenAcceptedByJdk() throws Exception {
		TestKdc kdc = TestKdc.get();
		KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(TestKdc.clientName()), TestKdc.PASSWORD.toCharArray());
		builder.setTarget(new PrincipalName(TestKdc.serviceName(), PrincipalName.KRB_NT_SRV_HST));
		builder.action();
		// The credentials come from an AS exchange whose target is the service principal, and they
		// go straight into the initiator token below.
		Credentials creds = builder.getCreds();
		APOptions options = new APOptions();
		options.set(2, true);
		InetAddress lo = InetAddress.getLoopbackAddress();
		byte[] appData = {1, 2, 3};
		// mutual, replay, sequence, confidentiality and integrity
		KerberosGssToken token = new KerberosGssToken(1, options, creds, 7,
				new KerberosChannelBinding(lo, lo, appData), 2 | 4 | 8 | 16 | 32, null, null);
		// encodeToken gives the mechanism token and wrapToken adds the GSS framing that
		// acceptSecContext takes.
		byte[] initial = token.wrapToken(token.encodeToken());

		KerberosPrincipal service = new KerberosPrincipal(TestKdc.serviceName());
		Subject subject = new Subject();
		subject.getPrincipals().add(service);
		subject.getPrivateCredentials().add(KeyTab.getInstance(service, kdc.keytab));
		// The acceptor's credential comes from the keytab placed in the Subject, so
		// createCredential runs inside Subject.doAs; the OID is the Kerberos 5 mechanism.
		GSSContext acceptor = Subject.doAs(subject, (PrivilegedExceptionAction<GSSContext>) () -> {
			GSSManager manager = GSSManager.getInstance();
			GSSContext c = manager.createContext(manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
					new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY));
			// Uses the same addresses and application data as the initiator's
			// KerberosChannelBinding, so the binding hash in the checksum agrees.
			c.setChannelBinding(new ChannelBinding(lo, lo, appData));
			return c;
		});
		byte[] reply = acceptor.acceptSecContext(initial, 0, initial.length);
		assertTrue(acceptor.isEstablished());
		assertEquals(TestKdc.clientName(), acceptor.getSrcName().toString());

		// After extractMechToken, the first two bytes are the token id and the rest is the AP-REP
		// encoding, as the copyOfRange from index 2 below shows.
		byte[] mech = Krb5Token.extractMechToken(reply, 0, reply.length);
		KerberosGssToken rep = (KerberosGssToken) new KerberosGssToken(2, mech, 0, mech.length).newInstance();
		assertEquals(KerberosGssToken.STATE_AP_REP, rep.getType());
		assertArrayEquals(Arrays.copyOfRange(mech, 2, mech.length), rep.getApRep().asn1Encode());
	}

	/** AP-REP and KRB-ERROR tokens survive the token header and the inbound parse; only the latter is an error token. */
	@Test
	void replyAndErrorTokensRoundTrip() throws Exception {
		APRep apRep = new APRep(new EncryptedData(new EncryptionKey(new byte[32], 18, 3), new byte[] {1, 2, 3, 4}, 12));
		KRBError krbError = new KRBError(new PrincipalName(TestKdc.clientName()),
				new PrincipalName(TestKdc.serviceName(), PrincipalName.KRB_NT_SRV_HST),
				KerberosTime.now(), 0, 41, "modified", new byte[] {5, 6});

		byte[] repMech = roundTrip(new KerberosGssToken(1, apRep));
		KerberosGssToken rep = (KerberosGssToken) new KerberosGssToken(2, repMech, 0, repMech.length).newInstance();
		assertArrayEquals(apRep.asn1Encode(), rep.getApRep().asn1Encode());
		// isErrorToken tells the two kinds apart from the mechanism bytes alone.
		assertFalse(new Krb5TokenErrorUtil(repMech, 0, repMech.length).isErrorToken());

		byte[] errMech = roundTrip(new KerberosGssToken(1, krbError));
		KerberosGssToken err = (KerberosGssToken) new KerberosGssToken(2, errMech, 0, errMech.length).newInstance();
		assertArrayEquals(krbError.asn1Encode(), err.getKrbError().asn1Encode());
		// Placing the token three bytes into a larger array checks that Krb5TokenErrorUtil reads
		// from the given offset, not from index 0.
		byte[] padded = new byte[errMech.length + 3];
		System.arraycopy(errMech, 0, padded, 3, errMech.length);
		Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(padded, 3, errMech.length);
		assertTrue(util.isErrorToken());
		assertEquals(41, util.getErrorCode());
		assertEquals("modified", util.getErrorString());
		assertArrayEquals(new byte[] {5, 6}, util.getEData());
	}

	/** Wraps an encoded token in the GSS header and takes it out again, from bytes and from a stream. */
	private static byte[] roundTrip(KerberosGssToken token) throws Exception {
		byte[] framed = token.wrapToken(token.encodeToken());
		byte[] mech = Krb5Token.extractMechToken(framed, 0, framed.length);
		// The array reader and the stream reader must yield the same mechanism bytes.
		assertArrayEquals(mech, Krb5Token.readMechToken(new ByteArrayInputStream(framed)));
		return mech;
	}

	/** The checksum of an initial token: binding hash and flags, then a delegated KRB-CRED. */
	@Test
	void parseFields() throws Exception {
		// A binding with every part null still has a hash, which parseFields must return as the
		// payload.
		byte[] hash = new KerberosChannelBinding(null, null, null).computeHash();
		byte[] cred = krbCred();
		KerberosGssToken token = new KerberosGssToken(3, new APOptions(), null, 0, null, 0, null, null);
		// Without a cred the field is 24 bytes: length 16, the 16 hash bytes and 4 flag bytes;
		// getCred then stays null.
		token.parseFields(checksum(hash, 0x3e, null));
		assertArrayEquals(hash, token.getPayload());
		assertEquals(0x3e, token.getContextFlags());
		assertNull(token.getCred());
		token.parseFields(checksum(hash, 0x3f, cred));
		assertEquals(0x3f, token.getContextFlags());
		assertArrayEquals(cred, token.getCred().asn1Encode());
	}

	/** Bad versions, short or malformed tokens and bad headers raise GSSException. */
	@Test
	void versionAndLengthChecks() throws Exception {
		// Versions 0 and 4 are refused by the constructors. A token made for one direction fails
		// the other way: version 2 cannot encode and version 1 cannot parse.
		defective(GSSException.FAILURE, () -> new KerberosGssToken(0, new APOptions(), null, 0, null, 0, null, null));
		defective(GSSException.FAILURE, () -> new KerberosGssToken(4, (APReq) null));
		defective(GSSException.FAILURE, () -> new KerberosGssToken(0, (APRep) null));
		defective(GSSException.FAILURE, () -> new KerberosGssToken(4, (KRBError) null));
		defective(GSSException.FAILURE, () -> new KerberosGssToken(0, new byte[4], 0, 4));
		defective(GSSException.FAILURE, () -> new KerberosGssToken(2, (APRep) null).encodeToken());
		defective(GSSException.FAILURE, () -> new KerberosGssToken(1, new byte[4], 0, 4).newInstance());
		// The first two bytes are the token id, and 9 0 matches none, so the parse reports a
		// defective token rather than a failure.
		defective(GSSException.DEFECTIVE_TOKEN, () -> new KerberosGssToken(2, new byte[] {9, 0, 0}, 0, 3).newInstance());

		KerberosGssToken token = new KerberosGssToken(3, new APOptions(), null, 0, null, 0, null, null);
		byte[] good = checksum(new byte[16], 0, krbCred());
		// 23 bytes is one short of the 24-byte minimum. 26 bytes holds the option number but no
		// cred length. One byte less than good leaves the cred shorter than its stated length.
		defective(GSSException.DEFECTIVE_TOKEN, () -> token.parseFields(new byte[23]));
		defective(GSSException.DEFECTIVE_TOKEN, () -> token.parseFields(Arrays.copyOf(good, 24 + 2)));
		defective(GSSException.DEFECTIVE_TOKEN, () -> token.parseFields(Arrays.copyOf(good, good.length - 1)));
		byte[] badBinding = good.clone();
		// Byte 0 is the low byte of the little-endian hash length, so 15 in place of 16 is
		// refused.
		badBinding[0] = 15;
		defective(GSSException.DEFECTIVE_TOKEN, () -> token.parseFields(badBinding));
		byte[] badCred = good.clone();
		// Byte 28 is the first cred byte (24 header bytes plus 2 for the option and 2 for the
		// length), so 0x30 replaces the KRB-CRED tag 0x76. The ASN.1 parse then fails with
		// FAILURE, not DEFECTIVE_TOKEN.
		badCred[28] = 0x30;
		defective(GSSException.FAILURE, () -> token.parseFields(badCred));

		byte[] framed = token.wrapToken(new byte[] {1, 0, 5});
		// A framed token one byte short, a first byte of 0x30, and a changed byte four from the
		// end, in the header just before the three inner bytes, are each refused by
		// extractMechToken.
		defective(GSSException.DEFECTIVE_TOKEN, () -> Krb5Token.extractMechToken(framed, 0, framed.length - 1));
		byte[] untagged = framed.clone();
		untagged[0] = 0x30;
		defective(GSSException.DEFECTIVE_TOKEN, () -> Krb5Token.extractMechToken(untagged, 0, untagged.length));
		byte[] otherMech = framed.clone();
		otherMech[framed.length - 4]++;
		defective(GSSException.DEFECTIVE_TOKEN, () -> Krb5Token.extractMechToken(otherMech, 0, otherMech.length));
	}

	private static void defective(int major, Executable call) {
		assertEquals(major, assertThrows(GSSException.class, call).getMajor());
	}

	/** Builds the checksum field: length 16, the hash, the flags and, with cred, option 1 and its length (little-endian). */
	private static byte[] checksum(byte[] hash, int flags, byte[] cred) {
		// The size is 24 bytes for the length, hash and flags, plus 4 bytes for the option number
		// and cred length and the cred itself when one is given; parseFields' first call gets
		// exactly 24.
		ByteBuffer b = ByteBuffer.allocate(24 + (cred == null ? 0 : 4 + cred.length)).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(16).put(hash).putInt(flags);
		if (cred != null) {
			b.putShort((short) 1).putShort((short) cred.length).put(cred);
		}
		return b.array();
	}

	/** A KRB-CRED with one ticket for host/localhost and an unencrypted enc-part, written by hand. */
	private static byte[] krbCred() throws IOException {
		byte[] encPart = tlv(0x30, tlv(0xA0, 2, 1, 0), tlv(0xA2, tlv(0x04, 7, 7)));
		byte[] realm = tlv(0x1B, "EXAMPLE.COM".getBytes());
		byte[] sname = tlv(0x30, tlv(0xA0, 2, 1, 3), tlv(0xA1, tlv(0x30, tlv(0x1B, "host".getBytes()), tlv(0x1B, "localhost".getBytes()))));
		// Application tags 0x61 and 0x76 wrap the Ticket and the KRB-CRED; inside each, the
		// context tags from [0] upward mark the SEQUENCE fields in order.
		byte[] ticket = tlv(0x61, tlv(0x30, tlv(0xA0, 2, 1, 5), tlv(0xA1, realm), tlv(0xA2, sname),
				tlv(0xA3, tlv(0x30, tlv(0xA0, 2, 1, 18), tlv(0xA2, tlv(0x04, 1, 2, 3))))));
		return tlv(0x76, tlv(0x30, tlv(0xA0, 2, 1, 5), tlv(0xA1, 2, 1, 22), tlv(0xA2, tlv(0x30, ticket)), tlv(0xA3, encPart)));
	}

	/**
	 * Concatenates the already-encoded parts and writes them under one tag, with DerOutputStream
	 * choosing the length form, so nested calls build any depth.
	 */
	private static byte[] tlv(int tag, byte[]... parts) throws IOException {
		DerOutputStream body = new DerOutputStream();
		for (byte[] p : parts) {
			body.write(p);
		}
		DerOutputStream out = new DerOutputStream();
		out.write((byte) tag, body);
		return out.toByteArray();
	}

	/**
	 * Narrows each int to a byte, so the arguments 2, 1, 0 become the body 02 01 00, a complete
	 * INTEGER, inside the given tag.
	 */
	private static byte[] tlv(int tag, int... contents) throws IOException {
		byte[] b = new byte[contents.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) contents[i];
		}
		return tlv(tag, b);
	}
}
