package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * An ASN.1 OBJECT IDENTIFIER, kept as its DER contents octets.
 */
public final class ObjectIdentifier {

	private static final BigInteger FORTY = BigInteger.valueOf(40);
	private static final BigInteger EIGHTY = BigInteger.valueOf(80);

	/** The contents octets (without tag and length). */
	private final byte[] encoding;

	/** The dotted form. */
	private final String dotted;

	/**
	 * Creates an OID from its dotted form, e.g. "1.2.840.113554.1.2.2".
	 *
	 * @exception IOException if the string is not a valid OID
	 */
	public ObjectIdentifier(String dotted) throws IOException {
		String[] parts = dotted.split("\\.", -1);
		if (parts.length < 2) {
			throw new IOException("OID needs at least two components: " + dotted);
		}
		BigInteger[] arcs = new BigInteger[parts.length];
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].isEmpty() || !parts[i].chars().allMatch(c -> c >= '0' && c <= '9')
					|| (parts[i].length() > 1 && parts[i].charAt(0) == '0')) {
				throw new IOException("Invalid OID component in: " + dotted);
			}
			arcs[i] = new BigInteger(parts[i]);
		}
		if (arcs[0].compareTo(BigInteger.TWO) > 0
				|| (arcs[0].compareTo(BigInteger.TWO) < 0 && arcs[1].compareTo(FORTY) >= 0)) {
			throw new IOException("Invalid first OID components in: " + dotted);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		putArc(out, arcs[0].multiply(FORTY).add(arcs[1]));
		for (int i = 2; i < arcs.length; i++) {
			putArc(out, arcs[i]);
		}
		this.encoding = out.toByteArray();
		this.dotted = dotted;
	}

	/**
	 * Creates an OID from DER contents octets, checking them.
	 */
	ObjectIdentifier(byte[] contents, boolean copy) throws IOException {
		this.encoding = copy ? contents.clone() : contents;
		this.dotted = decode(encoding);
	}

	/** Returns the DER contents octets (not copied). */
	byte[] getEncoding() {
		return encoding;
	}

	/** Returns the dotted form. */
	public String toString() {
		return dotted;
	}

	/** Writes one arc in base 128, high bit set on all but the last byte. */
	private static void putArc(ByteArrayOutputStream out, BigInteger arc) {
		int n = Math.max(1, (arc.bitLength() + 6) / 7);
		for (int i = n - 1; i >= 0; i--) {
			int b = arc.shiftRight(7 * i).intValue() & 0x7F;
			out.write(i > 0 ? b | 0x80 : b);
		}
	}

	private static String decode(byte[] enc) throws IOException {
		if (enc.length == 0 || (enc[enc.length - 1] & 0x80) != 0) {
			throw new IOException("Invalid OID encoding");
		}
		StringBuilder sb = new StringBuilder();
		BigInteger arc = BigInteger.ZERO;
		boolean first = true;
		boolean start = true;
		for (byte b : enc) {
			if (start && (b & 0xFF) == 0x80) {
				throw new IOException("Invalid OID encoding: non-minimal arc");
			}
			arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
			start = (b & 0x80) == 0;
			if (!start) {
				continue;
			}
			if (first) {
				BigInteger top = arc.compareTo(EIGHTY) >= 0 ? BigInteger.TWO
						: arc.divide(FORTY);
				sb.append(top).append('.').append(arc.subtract(top.multiply(FORTY)));
				first = false;
			} else {
				sb.append('.').append(arc);
			}
			arc = BigInteger.ZERO;
		}
		return sb.toString();
	}
}
