package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Builds DER encodings. Each put method appends one complete TLV; the
 * result is read with toByteArray().
 */
public class DerOutputStream extends ByteArrayOutputStream {

	/**
	 * Writes a TLV with the given tag around the given contents; used for
	 * SEQUENCEs and for EXPLICIT context and APPLICATION tags.
	 *
	 * @param tag the tag byte
	 * @param contents the contents octets
	 */
	public void write(byte tag, byte[] contents) throws IOException {
		write(tag);
		putLength(contents.length);
		write(contents, 0, contents.length);
	}

	/**
	 * Writes a TLV with the given tag around what another stream holds.
	 */
	public void write(byte tag, DerOutputStream contents) throws IOException {
		write(tag, contents.toByteArray());
	}

	/** Writes a definite length in the short or long form. */
	public void putLength(int len) throws IOException {
		if (len < 0) {
			throw new IOException("Negative DER length: " + len);
		}
		DerValue.writeLength(this, len);
	}

	/** Writes an INTEGER in minimal two's complement. */
	public void putInteger(int i) throws IOException {
		putInteger(BigInteger.valueOf(i));
	}

	/** Writes an INTEGER in minimal two's complement. */
	public void putInteger(BigInteger i) throws IOException {
		write(DerValue.tag_Integer, i.toByteArray());
	}

	public void putEnumerated(BigInteger i) throws IOException {
		write(DerValue.tag_Enumerated, i.toByteArray());
	}

	public void putOID(ObjectIdentifier oid) throws IOException {
		write(DerValue.tag_ObjectId, oid.getEncoding());
	}

	public void putOctetString(byte[] octets) throws IOException {
		write(DerValue.tag_OctetString, octets);
	}

	/** Writes a GeneralString (tag 0x1B) in UTF-8. */
	public void putGeneralString(String s) throws IOException {
		write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes a GeneralizedTime YYYYMMDDHHMMSSZ (UTC); milliseconds are
	 * dropped.
	 */
	public void putGeneralizedTime(Date d) throws IOException {
		ZonedDateTime t = d.toInstant().atZone(ZoneOffset.UTC);
		if (t.getYear() < 0 || t.getYear() > 9999) {
			throw new IOException("Year out of GeneralizedTime range: " + t.getYear());
		}
		String s = String.format("%04d%02d%02d%02d%02d%02dZ", t.getYear(),
				t.getMonthValue(), t.getDayOfMonth(), t.getHour(),
				t.getMinute(), t.getSecond());
		write(DerValue.tag_GeneralizedTime, s.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Writes a BIT STRING of any number of bits, bit 0 first (the most
	 * significant bit of the first byte). 32 booleans give the 4-byte form
	 * of Kerberos flags.
	 */
	public void putUnalignedBitString(boolean[] bits) throws IOException {
		byte[] b = new byte[1 + (bits.length + 7) / 8];
		b[0] = (byte) ((8 - bits.length % 8) % 8);
		for (int i = 0; i < bits.length; i++) {
			if (bits[i]) {
				b[1 + i / 8] |= 0x80 >> (i % 8);
			}
		}
		write(DerValue.tag_BitString, b);
	}

	/** Writes a value as it is. */
	public void putDerValue(DerValue v) throws IOException {
		v.encode(this);
	}

	/** Writes a SEQUENCE of the given values. */
	public void putSequence(DerValue[] values) throws IOException {
		DerOutputStream body = new DerOutputStream();
		for (DerValue v : values) {
			body.putDerValue(v);
		}
		write(DerValue.tag_Sequence, body);
	}
}
