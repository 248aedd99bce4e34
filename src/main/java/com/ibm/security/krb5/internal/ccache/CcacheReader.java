package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.Krb5InputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * Reads a credential cache in the standard file format (versions 0x501 to
 * 0x504); the version read is kept in lastShort. Numbers are big-endian, but
 * in the native byte order in versions 0x501 and 0x502.
 */
class CcacheReader extends Krb5InputStream {

	/** The realm of the entries the MIT library writes for its own configuration. */
	private static final String CONF_REALM = "X-CACHECONF:";

	CcacheReader(InputStream is) {
		super(is);
	}

	int readVersion() throws IOException {
		return readStoredShort();
	}

	/** Reads the 0x504 header: its length (2 bytes), then skips its fields. */
	CcacheHeader readHeader() throws IOException {
		int len = readUnsignedShort();
		if (readNBytes(len).length != len)
			throw new EOFException();
		return new CcacheHeader();
	}

	/** Name type (not in 0x501), count of components (0x501: with the realm), realm, components. */
	PrincipalName readPrincipal() throws IOException {
		int type = lastShort == 0x501 ? PrincipalName.KRB_NT_UNKNOWN : readInt();
		int count = readInt() - (lastShort == 0x501 ? 1 : 0);
		String realm = readString(); // null when empty: no realm
		String[] names = new String[count];
		for (int i = 0; i < count; i++)
			names[i] = readCountedString();
		return new PrincipalName(names, type, realm);
	}

	/** Reads one credential; null for a configuration entry of the MIT library. */
	Credential readCredential() throws IOException, KrbException {
		Credential c = new Credential();
		c.clientName = readPrincipal();
		c.serverName = readPrincipal();
		int etype = readUnsignedShort();
		if (lastShort == 0x503)
			readUnsignedShort(); // 0x503 repeats the key type
		c.key = new EncryptionKey(readData(), etype, null);
		c.timestamp = readTime();
		c.startTime = optional(readTime());
		c.endTime = readTime();
		c.renewTill = optional(readTime());
		c.isSKey = read() > 0;
		int bits = readInt();
		boolean[] flags = new boolean[32];
		for (int i = 0; i < 32; i++)
			flags[i] = (bits & (0x80000000 >>> i)) != 0;
		c.flags = new TicketFlags(flags);
		int count = readInt();
		if (count > 0) {
			DerOutputStream all = new DerOutputStream();
			for (int i = 0; i < count; i++) {
				DerOutputStream t = new DerOutputStream(), a = new DerOutputStream(), f = new DerOutputStream();
				t.putInteger(readUnsignedShort());
				a.putOctetString(readData());
				f.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), t);
				f.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), a);
				all.write(DerValue.tag_Sequence, f);
			}
			c.addresses = new HostAddresses(new DerValue(DerValue.tag_Sequence, all.toByteArray()));
		}
		count = readInt();
		c.authTypes = new int[count];
		c.authData = new byte[count][];
		for (int i = 0; i < count; i++) {
			c.authTypes[i] = readUnsignedShort();
			c.authData[i] = readData();
		}
		byte[] ticket = readData();
		byte[] second = readData();
		if (CONF_REALM.equals(c.serverName.getRealmString()))
			return null;
		c.ticket = new Ticket(ticket);
		c.secondTicket = second.length == 0 ? null : new Ticket(second);
		return c;
	}

	protected int readInt() throws IOException {
		int i = super.readInt();
		return swap() ? Integer.reverseBytes(i) : i;
	}

	protected int readUnsignedShort() throws IOException {
		int i = super.readUnsignedShort();
		return swap() ? Short.reverseBytes((short) i) & 0xFFFF : i;
	}

	private boolean swap() {
		return lastShort < 0x503 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	}

	private String readCountedString() throws IOException {
		String s = readString();
		return s == null ? "" : s;
	}

	private byte[] readData() throws IOException {
		byte[] b = readByteArray();
		return b == null ? new byte[0] : b;
	}

	/** A time in seconds (unsigned 32 bits). */
	private KerberosTime readTime() throws IOException {
		return new KerberosTime((readInt() & 0xFFFFFFFFL) * 1000);
	}

	private static KerberosTime optional(KerberosTime t) {
		return t.getTime() == 0 ? null : t;
	}
}
