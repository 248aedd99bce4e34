package com.ibm.security.jgss.mech.krb5;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.ietf.jgss.GSSException;

/**
 * The channel bindings of a context (RFC 2744 gss_channel_bindings_struct), hashed into
 * the authenticator checksum as RFC 4121 section 4.1.1.2 gives.
 */
class KerberosChannelBinding {

	private final InetAddress initiator;
	private final InetAddress acceptor;
	private final byte[] appData;

	/** Creates the bindings; any part may be null. */
	KerberosChannelBinding(InetAddress initiator, InetAddress acceptor, byte[] appData) {
		this.initiator = initiator;
		this.acceptor = acceptor;
		this.appData = appData;
	}

	/** Returns the hash sent when there are no channel bindings: 16 zero bytes. */
	static byte[] zeroHash() {
		return new byte[KerberosGssToken.BLOCK_LENGTH];
	}

	/** Returns the MD5 hash of encode(). */
	byte[] computeHash() throws GSSException {
		try {
			return MessageDigest.getInstance("MD5").digest(encode());
		} catch (NoSuchAlgorithmException e) {
			throw new GSSException(GSSException.FAILURE, -1, e.toString());
		}
	}

	/**
	 * Returns initiator address type and address, acceptor address type and address, and
	 * the application data, each length and type 4 bytes little-endian.
	 */
	byte[] encode() throws GSSException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (InetAddress a : new InetAddress[] {initiator, acceptor}) {
			int type = a instanceof Inet4Address ? 2 : a instanceof Inet6Address ? 24 : 0;
			out.writeBytes(Krb5Token.intToBytes(type));
			write(out, a == null ? null : a.getAddress());
		}
		write(out, appData);
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, byte[] data) {
		out.writeBytes(Krb5Token.intToBytes(data == null ? 0 : data.length));
		if (data != null) {
			out.writeBytes(data);
		}
	}
}
