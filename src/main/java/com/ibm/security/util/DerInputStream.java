package com.ibm.security.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Reads a series of DER encoded values from a byte array. Every get method
 * reads the next value and checks its tag.
 */
public class DerInputStream {

	private final byte[] buf;
	private int pos;
	private final int end;

	/**
	 * Creates a stream over a whole array (not copied).
	 */
	public DerInputStream(byte[] data) {
		this(data, 0, data.length);
	}

	/**
	 * Creates a stream over a part of an array (not copied).
	 */
	public DerInputStream(byte[] data, int offset, int len) {
		if (offset < 0 || len < 0 || len > data.length - offset) {
			throw new IndexOutOfBoundsException("offset " + offset
					+ ", length " + len + ", array " + data.length);
		}
		this.buf = data;
		this.pos = offset;
		this.end = offset + len;
	}

	/** Reads the next value, whatever its tag. */
	public DerValue getDerValue() throws IOException {
		return new DerValue(this);
	}

	public int getInteger() throws IOException {
		return getDerValue().getInteger();
	}

	public BigInteger getEnumerated() throws IOException {
		return getDerValue().getEnumerated();
	}

	public ObjectIdentifier getOID() throws IOException {
		return getDerValue().getOID();
	}

	public byte[] getOctetString() throws IOException {
		return getDerValue().getOctetString();
	}

	/**
	 * Reads a SEQUENCE and returns its elements.
	 *
	 * @param startLen the expected number of elements (a sizing hint)
	 * @exception IOException if the next value is not a well formed SEQUENCE
	 */
	public DerValue[] getSequence(int startLen) throws IOException {
		DerValue seq = getDerValue();
		if (seq.tag != DerValue.tag_Sequence) {
			throw new IOException("DER value is not a SEQUENCE, tag 0x"
					+ Integer.toHexString(seq.tag & 0xFF));
		}
		DerInputStream in = new DerInputStream(seq.getDataBytes());
		ArrayList<DerValue> list = new ArrayList<>(Math.max(startLen, 1));
		while (in.available() > 0) {
			list.add(in.getDerValue());
		}
		return list.toArray(new DerValue[0]);
	}

	/** Returns the number of bytes left. */
	public int available() {
		return end - pos;
	}

	/** Returns true when no bytes are left. */
	public boolean atEnd() {
		return pos >= end;
	}

	/**
	 * Returns the next byte (usually a tag) without consuming it.
	 *
	 * @exception IOException at the end of the data
	 */
	public int peekByte() throws IOException {
		if (pos >= end) {
			throw new EOFException("End of DER data");
		}
		return buf[pos] & 0xFF;
	}

	/** Reads one byte. */
	int read() throws IOException {
		int b = peekByte();
		pos++;
		return b;
	}

	/** Reads a definite length and checks it against the data left. */
	int readLength() throws IOException {
		int len = DerValue.readLength(new InputStream() {
			public int read() {
				return pos < end ? buf[pos++] & 0xFF : -1;
			}
		});
		if (len > available()) {
			throw new EOFException("DER length " + len + " exceeds the "
					+ available() + " bytes left");
		}
		return len;
	}

	/** Reads len bytes into a new array. */
	byte[] readBytes(int len) throws IOException {
		if (len < 0 || len > available()) {
			throw new EOFException("DER value truncated");
		}
		byte[] b = new byte[len];
		System.arraycopy(buf, pos, b, 0, len);
		pos += len;
		return b;
	}
}
