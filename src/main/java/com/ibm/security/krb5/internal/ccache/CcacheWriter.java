package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.Krb5OutputStream;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Writes a credential cache in the standard file format, in the version given
 * (kept in marker). Numbers are big-endian, but in the native byte order in
 * versions 0x501 and 0x502.
 */
class CcacheWriter extends Krb5OutputStream {

	/** Starts the file: the version, for 0x504 an empty header. */
	CcacheWriter(OutputStream os, int version) throws IOException {
		super(os, version);
		super.writeTwoBytes(version);
		if (version == 0x504)
			writeShort(0);
	}

	/** Name type (not in 0x501), count of components (0x501: with the realm), realm, components. */
	void writePrincipal(PrincipalName p) throws IOException {
		String[] names = p.getNameStrings();
		if (marker != 0x501)
			writeInt(p.getNameType());
		writeInt(names.length + (marker == 0x501 ? 1 : 0));
		writeString(p.getRealm() == null ? "" : p.getRealmString());
		for (String n : names)
			writeString(n);
	}

	void writeCredential(Credential c) throws IOException, Asn1Exception {
		writePrincipal(c.clientName);
		writePrincipal(c.serverName);
		writeShort(c.key.getEType());
		if (marker == 0x503)
			writeShort(c.key.getEType());
		writeData(c.key.getBytes());
		writeTime(c.timestamp);
		writeTime(c.startTime);
		writeTime(c.endTime);
		writeTime(c.renewTill);
		writeByte(c.isSKey ? 1 : 0);
		boolean[] flags = c.flags.toBooleanArray();
		int bits = 0;
		for (int i = 0; i < 32; i++)
			bits |= flags[i] ? 0x80000000 >>> i : 0;
		writeInt(bits);
		DerValue[] addrs = c.addresses == null ? new DerValue[0]
				: new DerInputStream(c.addresses.asn1Encode()).getSequence(1);
		writeInt(addrs.length);
		for (DerValue a : addrs) {
			DerInputStream f = a.getData();
			writeShort(f.getDerValue().getData().getInteger());
			writeData(f.getDerValue().getData().getOctetString());
		}
		writeInt(c.authTypes.length);
		for (int i = 0; i < c.authTypes.length; i++) {
			writeShort(c.authTypes[i]);
			writeData(c.authData[i]);
		}
		writeData(c.ticket.asn1Encode());
		writeData(c.secondTicket == null ? new byte[0] : c.secondTicket.asn1Encode());
	}

	protected void writeFourBytes(int i) throws IOException {
		super.writeFourBytes(swap() ? Integer.reverseBytes(i) : i);
	}

	protected void writeTwoBytes(int i16) throws IOException {
		super.writeTwoBytes(swap() ? Short.reverseBytes((short) i16) : i16);
	}

	private boolean swap() {
		return marker < 0x503 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	}

	private void writeData(byte[] b) throws IOException {
		writeInt(b.length);
		write(b);
	}

	/** A time in seconds; 0 for none. */
	private void writeTime(KerberosTime t) throws IOException {
		writeInt(t == null ? 0 : (int) (t.getTime() / 1000));
	}
}
