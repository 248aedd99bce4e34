package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * One ASN.1 DER encoded value: a tag and its contents (a TLV). Only the
 * low-tag-number form (tag numbers 0 to 30) and definite lengths are
 * supported.
 */
public class DerValue {

	/** Tag class: application. */
	public static final byte TAG_APPLICATION = (byte) 0x40;
	/** Tag class: context-specific. */
	public static final byte TAG_CONTEXT = (byte) 0x80;

	public static final byte tag_Integer = 0x02;
	public static final byte tag_BitString = 0x03;
	public static final byte tag_OctetString = 0x04;
	public static final byte tag_ObjectId = 0x06;
	public static final byte tag_Enumerated = 0x0A;
	public static final byte tag_UTF8String = 0x0C;
	public static final byte tag_PrintableString = 0x13;
	public static final byte tag_IA5String = 0x16;
	public static final byte tag_GeneralizedTime = 0x18;
	public static final byte tag_VisibleString = 0x1A;
	public static final byte tag_GeneralString = 0x1B;
	public static final byte tag_Sequence = 0x30;
	public static final byte tag_SequenceOf = 0x30;

	/** The largest length accepted when reading from an InputStream. */
	private static final int MAX_STREAM_LENGTH = 16 * 1024 * 1024;

	/** The tag byte. */
	public final byte tag;

	/** The contents octets. */
	private final byte[] value;

	/**
	 * A stream over the contents; reads from it advance for every caller,
	 * so constructed values can be walked element by element.
	 */
	public final DerInputStream data;

	/**
	 * Creates a value from a tag and its contents octets.
	 *
	 * @param tag the tag byte
	 * @param value the contents (copied)
	 */
	public DerValue(byte tag, byte[] value) {
		this.tag = tag;
		this.value = value.clone();
		this.data = new DerInputStream(this.value);
	}

	/**
	 * Parses one TLV from the start of an encoding. Bytes after the value
	 * (for example cipher padding) are ignored.
	 *
	 * @param encoding the DER encoding
	 * @exception IOException on a truncated or malformed encoding
	 */
	public DerValue(byte[] encoding) throws IOException {
		this(encoding, 0, encoding.length);
	}

	/**
	 * Parses one TLV from a part of an array. Bytes after the value are
	 * ignored.
	 *
	 * @exception IOException on a truncated or malformed encoding
	 */
	public DerValue(byte[] buf, int offset, int len) throws IOException {
		this(new DerInputStream(buf, offset, len));
	}

	/**
	 * Reads the next TLV of a DerInputStream.
	 *
	 * @exception IOException on a truncated or malformed encoding
	 */
	public DerValue(DerInputStream in) throws IOException {
		this.tag = (byte) in.read();
		checkTag(tag);
		int len = in.readLength();
		this.value = in.readBytes(len);
		this.data = new DerInputStream(this.value);
	}

	/**
	 * Reads one TLV from an InputStream, consuming exactly its bytes.
	 *
	 * @exception IOException on a truncated or malformed encoding
	 */
	public DerValue(InputStream in) throws IOException {
		int t = in.read();
		if (t < 0) {
			throw new EOFException("No DER value: end of stream");
		}
		this.tag = (byte) t;
		checkTag(tag);
		int len = readLength(in);
		if (len > MAX_STREAM_LENGTH) {
			throw new IOException("DER length too large: " + len);
		}
		this.value = in.readNBytes(len);
		if (value.length != len) {
			throw new EOFException("DER value truncated");
		}
		this.data = new DerInputStream(this.value);
	}

	/**
	 * Builds a tag byte.
	 *
	 * @param tagClass the class bits, e.g. TAG_CONTEXT
	 * @param constructed whether the value is constructed (sets 0x20)
	 * @param number the tag number, 0 to 30
	 */
	public static byte createTag(byte tagClass, boolean constructed, byte number) {
		int t = (tagClass & 0xC0) | (number & 0x1F);
		if (constructed) {
			t |= 0x20;
		}
		return (byte) t;
	}

	public byte getTag() {
		return tag;
	}

	/** Returns the tag number (the low five bits of the tag). */
	public int getTagNumber() {
		return tag & 0x1F;
	}

	public boolean isConstructed() {
		return (tag & 0x20) != 0;
	}

	public boolean isContextSpecific() {
		return (tag & 0xC0) == (TAG_CONTEXT & 0xC0);
	}

	/** Returns true for a context-specific tag [n]. */
	public boolean isContextSpecific(byte n) {
		return isContextSpecific() && getTagNumber() == n;
	}

	public boolean isApplication() {
		return (tag & 0xC0) == TAG_APPLICATION;
	}

	/** Returns true for an application tag [APPLICATION n]. */
	public boolean isApplication(byte n) {
		return isApplication() && getTagNumber() == n;
	}

	/** Returns the stream over the contents. */
	public DerInputStream getData() {
		return data;
	}

	/** Returns a copy of the contents octets. */
	public byte[] getDataBytes() {
		return value.clone();
	}

	/**
	 * Returns an INTEGER that fits in an int.
	 *
	 * @exception IOException if not an INTEGER or out of the int range
	 */
	public int getInteger() throws IOException {
		BigInteger i = getBigInteger();
		if (i.bitLength() > 31) {
			throw new IOException("INTEGER out of int range: " + i);
		}
		return i.intValue();
	}

	public BigInteger getBigInteger() throws IOException {
		checkUniversal(tag_Integer, "INTEGER");
		return toBigInteger();
	}

	public BigInteger getEnumerated() throws IOException {
		checkUniversal(tag_Enumerated, "ENUMERATED");
		return toBigInteger();
	}

	public ObjectIdentifier getOID() throws IOException {
		checkUniversal(tag_ObjectId, "OBJECT IDENTIFIER");
		return new ObjectIdentifier(value, true);
	}

	public byte[] getOctetString() throws IOException {
		checkUniversal(tag_OctetString, "OCTET STRING");
		return value.clone();
	}

	/**
	 * Returns a GeneralString (also IA5String, UTF8String, PrintableString
	 * or VisibleString), decoded as UTF-8.
	 */
	public String getGeneralString() throws IOException {
		switch (tag) {
		case tag_GeneralString:
		case tag_IA5String:
		case tag_UTF8String:
		case tag_PrintableString:
		case tag_VisibleString:
			return new String(value, StandardCharsets.UTF_8);
		default:
			throw new IOException("DER value is not a string, tag 0x"
					+ Integer.toHexString(tag & 0xFF));
		}
	}

	/**
	 * Returns a GeneralizedTime of the form YYYYMMDDHHMMSS[.f...]Z (UTC).
	 */
	public Date getGeneralizedTime() throws IOException {
		checkUniversal(tag_GeneralizedTime, "GeneralizedTime");
		String s = new String(value, StandardCharsets.US_ASCII);
		int n = s.length();
		if (n < 15 || s.charAt(n - 1) != 'Z' || !digits(s, 0, 14)) {
			throw new IOException("Invalid GeneralizedTime: " + s);
		}
		int nanos = 0;
		if (n > 15) {
			char sep = s.charAt(14);
			if ((sep != '.' && sep != ',') || n == 16 || !digits(s, 15, n - 1)) {
				throw new IOException("Invalid GeneralizedTime: " + s);
			}
			String frac = (s.substring(15, n - 1) + "000000000").substring(0, 9);
			nanos = Integer.parseInt(frac);
		}
		try {
			LocalDateTime t = LocalDateTime.of(num(s, 0, 4), num(s, 4, 6),
					num(s, 6, 8), num(s, 8, 10), num(s, 10, 12), num(s, 12, 14),
					nanos);
			return Date.from(t.toInstant(ZoneOffset.UTC));
		} catch (DateTimeException | IllegalArgumentException e) {
			throw new IOException("Invalid GeneralizedTime: " + s, e);
		}
	}

	/**
	 * Returns the bits of a BIT STRING, bit 0 first (the most significant
	 * bit of the first byte).
	 */
	public boolean[] getUnalignedBitString() throws IOException {
		checkUniversal(tag_BitString, "BIT STRING");
		int unused = bitStringUnused();
		boolean[] bits = new boolean[(value.length - 1) * 8 - unused];
		for (int i = 0; i < bits.length; i++) {
			bits[i] = (value[1 + i / 8] & (0x80 >> (i % 8))) != 0;
		}
		return bits;
	}

	/** Returns the full encoding (tag, length and contents). */
	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 6);
		encode(out);
		return out.toByteArray();
	}

	/** Writes the full encoding to a DerOutputStream. */
	public void encode(DerOutputStream out) {
		encode((ByteArrayOutputStream) out);
	}

	private void encode(ByteArrayOutputStream out) {
		out.write(tag);
		writeLength(out, value.length);
		out.write(value, 0, value.length);
	}

	/** Writes a definite length in the short or long form. */
	static void writeLength(ByteArrayOutputStream out, int len) {
		if (len < 0x80) {
			out.write(len);
			return;
		}
		int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
		out.write(0x80 | n);
		for (int i = n - 1; i >= 0; i--) {
			out.write(len >>> (8 * i));
		}
	}

	/** Reads a definite length (short form or 0x81 to 0x84). */
	static int readLength(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException("DER length missing");
		}
		if (b < 0x80) {
			return b;
		}
		int n = b & 0x7F;
		if (n == 0) {
			throw new IOException("Indefinite DER length not supported");
		}
		if (n > 4) {
			throw new IOException("DER length too long: " + n + " bytes");
		}
		int len = 0;
		for (int i = 0; i < n; i++) {
			int c = in.read();
			if (c < 0) {
				throw new EOFException("DER length truncated");
			}
			len = (len << 8) | c;
		}
		if (len < 0) {
			throw new IOException("DER length too large");
		}
		return len;
	}

	private static void checkTag(byte tag) throws IOException {
		if ((tag & 0x1F) == 0x1F) {
			throw new IOException("High tag numbers are not supported");
		}
	}

	private void checkUniversal(byte expected, String name) throws IOException {
		if (tag != expected) {
			throw new IOException("DER value is not " + name + ", tag 0x"
					+ Integer.toHexString(tag & 0xFF));
		}
	}

	private BigInteger toBigInteger() throws IOException {
		if (value.length == 0) {
			throw new IOException("Empty INTEGER contents");
		}
		return new BigInteger(value);
	}

	private int bitStringUnused() throws IOException {
		if (value.length == 0) {
			throw new IOException("Empty BIT STRING contents");
		}
		int unused = value[0];
		if (unused < 0 || unused > 7 || (value.length == 1 && unused != 0)) {
			throw new IOException("Invalid BIT STRING unused bits: " + unused);
		}
		return unused;
	}

	private static boolean digits(String s, int from, int to) {
		for (int i = from; i < to; i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	private static int num(String s, int from, int to) {
		return Integer.parseInt(s.substring(from, to));
	}
}
