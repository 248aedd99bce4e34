/*
 * Keeps host addresses as two parallel arrays, address types and raw address bytes, where index i
 * of one describes index i of the other. They are filled either by resolving the local host name
 * or from a DER SEQUENCE OF HostAddress, and asn1Encode writes them back in the same layout.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * A list of host addresses (RFC 4120 HostAddresses).
 */
public class HostAddresses {

	private final int[] types;
	private final byte[][] addresses;

	/** The addresses of the local host: type 2 for IPv4, 24 for IPv6. */
	public static HostAddresses getLocalAddresses() throws KrbException, IOException {
		InetAddress local = InetAddress.getLocalHost();
		// Lists every address the local host name resolves to, not only the one getLocalHost
		// returned.
		InetAddress[] all = InetAddress.getAllByName(local.getHostName());
		HostAddresses ha = new HostAddresses(all.length);
		for (int i = 0; i < all.length; i++) {
			// Anything that is not an Inet4Address is typed 24, so a 4-byte address gets type 2
			// and an IPv6 address gets 24.
			ha.types[i] = all[i] instanceof Inet4Address ? 2 : 24;
			ha.addresses[i] = all[i].getAddress();
		}
		return ha;
	}

	private HostAddresses(int n) {
		types = new int[n];
		addresses = new byte[n][];
	}

	/** Decodes SEQUENCE OF HostAddress { addr-type [0] Int32, address [1] OCTET STRING }. */
	public HostAddresses(DerValue encoding) throws Asn1Exception, IOException {
		this(new DerInputStream(encoding.toByteArray()).getSequence(1));
	}

	private HostAddresses(DerValue[] seq) throws Asn1Exception, IOException {
		this(seq.length);
		for (int i = 0; i < seq.length; i++) {
			DerValue[] f = new DerInputStream(seq[i].toByteArray()).getSequence(2);
			// Each element must hold exactly the [0] type and [1] address fields, in that order;
			// anything else is rejected before its values are read.
			if (f.length != 2 || !f[0].isContextSpecific((byte) 0) || !f[1].isContextSpecific((byte) 1)) {
				throw new Asn1Exception(906);
			}
			types[i] = f[0].getData().getInteger();
			addresses[i] = f[1].getData().getOctetString();
		}
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream all = new DerOutputStream();
		for (int i = 0; i < types.length; i++) {
			DerOutputStream t = new DerOutputStream();
			t.putInteger(types[i]);
			DerOutputStream a = new DerOutputStream();
			a.putOctetString(addresses[i]);
			DerOutputStream f = new DerOutputStream();
			f.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), t);
			f.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), a);
			// Each pair becomes its own SEQUENCE and the outer SEQUENCE wraps them all, so an
			// empty list encodes as an empty SEQUENCE.
			all.write(DerValue.tag_Sequence, f);
		}
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, all);
		return out.toByteArray();
	}
}
