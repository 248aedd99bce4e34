/*
 * Sends a Kerberos request to the KDCs configured for a realm, one at a time in list order, and
 * returns the first reply. Entries are host or host:port, with port 88 by default. Requests up to
 * the UDP limit go by UDP and are sent again by TCP if the KDC answers that the response is too
 * big. An IOException from one KDC moves on to the next; when all fail, a KrbException carries the
 * last error as its cause.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.util.DerValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/**
 * Sends a request to the KDC of a realm and returns its reply.
 */
class KdcComm {

	/** connect and read timeout, in milliseconds */
	private static final int TIMEOUT = 5000;

	private final List<String> kdcs;
	private final int udpLimit;

	KdcComm(String realm) throws KrbException {
		Config config = Config.getInstance();
		kdcs = config.getKdcList(realm);
		udpLimit = config.getUdpPreferenceLimit();
		// Rejecting an empty list here means that, in send, reaching the end of the loop implies
		// every KDC raised an IOException, so the last error is never null.
		if (kdcs.isEmpty()) {
			throw new KrbException(60, "No KDC configured for realm " + realm, true);
		}
	}

	/** Tries each KDC in turn: TCP when the request is longer than udp_preference_limit, else UDP. */
	byte[] send(byte[] request) throws KrbException, IOException {
		IOException last = null;
		for (String kdc : kdcs) {
			// The split is at the final colon, so an entry "kdc1:750" gives host kdc1 and port
			// 750; a port that is not a number throws NumberFormatException, which the IOException
			// handler does not catch.
			int colon = kdc.lastIndexOf(':');
			String host = colon < 0 ? kdc : kdc.substring(0, colon);
			int port = colon < 0 ? 88 : Integer.parseInt(kdc.substring(colon + 1));
			try {
				// With a limit of 1465, a 1466-byte request goes straight to TCP while a 1465-byte
				// one tries UDP first.
				if (request.length > udpLimit) {
					return sendTcp(host, port, request);
				}
				byte[] reply = sendUdp(host, port, request);
				DerValue v = new DerValue(reply);
				// 52 = KRB_ERR_RESPONSE_TOO_BIG: the same request again by TCP (RFC 4120 7.2.1)
				return v.isApplication((byte) 30) && new KRBError(v).errorCode == 52 ? sendTcp(host, port, request) : reply;
			} catch (IOException e) {
				last = e;
			}
		}
		KrbException ke = new KrbException(60, "No KDC answered: " + last, true);
		ke.initCause(last);
		throw ke;
	}

	private static byte[] sendTcp(String host, int port, byte[] request) throws IOException {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// TCP framing: both the request and the reply are preceded by a 4-byte big-endian
			// length.
			out.writeInt(request.length);
			out.write(request);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			int len = in.readInt();
			// A negative length is reported as an IOException, so send moves on to the next KDC
			// instead of failing on the array allocation.
			if (len < 0) {
				throw new IOException("Bad KDC reply length " + len);
			}
			byte[] reply = new byte[len];
			in.readFully(reply);
			return reply;
		}
	}

	private static byte[] sendUdp(String host, int port, byte[] request) throws IOException {
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(TIMEOUT);
			s.send(new DatagramPacket(request, request.length, new InetSocketAddress(host, port)));
			// A 65535-byte buffer is large enough for any UDP payload; the reply is trimmed to the
			// length actually received.
			DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
			s.receive(p);
			return Arrays.copyOf(p.getData(), p.getLength());
		}
	}
}
