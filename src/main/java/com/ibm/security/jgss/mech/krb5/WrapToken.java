/*
 * Builds and checks checksum-only wrap tokens, with usage acting as a mode. Usage 1 encodes held
 * data, usage 2 parses received bytes, and usage 3 is the parsed token that verifies the message
 * and returns the payload. For a usage-2 token, newInstance calls unwrapBytes, which parses the
 * header and builds a usage-3 WrapToken over the whole source. The caller then passes the plain
 * message to update and gets the stored payload from doFinal. Each mode-specific method throws a
 * GSSException when called under another usage.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken extends Krb5Token2 {

    // Data fields
    private byte[] data;
    /**
     * Start of the token bytes within data; reset to 0 whenever initialize copies a slice.
     */
    private int offset;
    private int length;
    /**
     * Copy of the token data, kept only for usage 3 and returned by doFinal; it stays null
     * otherwise.
     */
    private byte[] payload;

    // Constructor for token data held in a byte array
    protected WrapToken(
	int usage, byte[] src, int off, int len, MessageProp prop,
	int initialSequenceNumber, boolean localFlag, EncryptionKey key, byte[] flags)
	throws GSSException {

	super(usage, prop, initialSequenceNumber, localFlag, key, flags);

	initialize(src, off, len, flags);
    }

    /**
      * Constructor used when data is from an InputStream
      */
    protected WrapToken(int usage, 
	MessageProp prop, int initialSequenceNumber,
	boolean localFlag, EncryptionKey key, byte[] flags)	throws GSSException {
	// data stays null after this constructor; stream-based subclasses feed bytes to unwrapBytes
	// instead.
	super(usage, prop, initialSequenceNumber, localFlag, key, flags);
	// data initialized later
    }

    // Constructor for a token built from the parsed header parts
    private WrapToken(
	int usage, byte[] token, int offset, int length, MessageProp prop,
	int expectedSequenceNumber, boolean expectedLocalFlag, EncryptionKey key,
	byte[] mic, byte[] header, byte[] flags) throws GSSException {

	super(usage, prop, expectedSequenceNumber, expectedLocalFlag,
	    key, mic, header, flags);

	initialize(token, offset, length, flags);
    }

    /*
     * Stores the token data, copying it when it does not span the
     * whole source array, and keeps a copy of the payload for usage 3.
     */
    private void initialize(byte[] src, int offset, int length, byte[] flags) 
	throws GSSException {
	    if (src == null)
		I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2]);

	    data = src;
	    this.offset = offset;
	    this.length = length;

	    // Copies only when the range is not the whole array. For example, with src.length 10,
	    // offset 2 and length 8, the 8 bytes go into a fresh array and offset becomes 0. With
	    // offset 2 and length 9 it fails, because only 8 bytes remain.
	    if (offset != 0 || src.length - offset != length) {
		if (src.length - offset < length)
		    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new Integer[] {new Integer(src.length), new Integer(offset), new Integer(length)});

		byte[] temp = new byte[length];
		System.arraycopy(src, offset, temp, 0, length);
		data = temp;
		this.offset = 0;
	    }

	    // A null flags argument keeps the flags set by the parent constructor.
	    if (flags != null) this.flags = flags;

	    // The copy is taken from data after any slicing, so it spans exactly length bytes.
	    if (usage == 3) {
		payload = new byte[this.length];
		System.arraycopy(data, this.offset, payload, 0, this.length);
	    }

    }

    @Override
    byte[] encodeToken() throws GSSException {
	if (usage != 1)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[8], new Integer[] {new Integer(usage)});

	try {
	    if (Krb5Debug2.on(6)) {
		Krb5Debug2.out(6, messages[7] + length + messages[4] + offset + messages[5]);
		Krb5Debug2.out(6, data);
	    }

	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    byte[] tokenHeader = buildHeader(); 

	    bout.write(tokenHeader);

	    // The key usage depends on which side sends. update on the receiving side picks the same
	    // value, so the two checksums can match.
	    int keyUsage = initiator ? 25 : 23;
	    // The token is the header followed by the checksum over the header and data; the data
	    // bytes themselves are not written.
	    bout.write(checksum(tokenHeader, 
			data, key, keyUsage, true));

	    return bout.toByteArray();
	} catch (GSSException e) {
	    throw e;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new String[] {e.toString()});
	}
	return null;
    }

    @Override
    Krb5Token newInstance() throws GSSException {
	if (usage != 2)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] {new Integer(usage)});

	if (Krb5Debug2.on(10)) {
	    Krb5Debug2.out(10, messages[0]);
	    Krb5Debug2.out(10, data);
	}

	return unwrapBytes(data);
    }

    /*
     * This method actually parses the token bytes to produce
     * the various fields and determine the validity of the request.
     */
    protected Krb5Token unwrapBytes(byte[] src) throws GSSException {
	try {
	    TokenParts2 tp2 = parseHeader(src);

	    // The header's sequence number goes through verifySequenceNumber, and its result becomes
	    // the expected sequence number of the new token.
	    int seqNumber = 
		new Krb5ChecksumHelper().verifySequenceNumber(
		    tp2.getSequenceNumber(), 
		    initiator, key);

	    MessageProp msgProp = new MessageProp(false);
	    // Builds a usage-3 token over all of src, carrying the parsed checksum, header and flags,
	    // ready for update and doFinal.
	    return new WrapToken(
		3, src, 0, src.length, msgProp,
		seqNumber, initiator, key, tp2.getChecksum(),
		tp2.getHeader(),
		tp2.getFlags());

	} catch (GSSException e) {
	    throw e;
	} catch (Exception e) {
	    // GSSExceptions pass through unchanged, while any other error is wrapped as FAILURE
	    // carrying the original's text.
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10], new String[] {e.toString()});
	}
	return null;
    }

    @Override
    void update(byte[] src, int offset, int length)
	throws GSSException {
	if (usage != 3) {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		messages[11], new Integer[] {new Integer(usage)});
	}

	// Only the given slice of src is checksummed; offset and length must lie inside src, or
	// arraycopy throws.
	byte[] payload = new byte[length];
	System.arraycopy(src, offset, payload, 0, length);
	// Mirrors encodeToken: an initiator verifying uses 23, the value an acceptor's encodeToken
	// writes, and an acceptor uses 25.
	int keyUsage = initiator ? 23 : 25;

	// Recomputes the checksum over the stored header and the plain message, to compare with the
	// mic parsed from the token.
	byte[] preCalc =
	    checksum(
		checksumHeader, payload, key,
		keyUsage, true);

	if (Krb5Debug2.on(10)) {
	    Krb5Debug2.out(10, messages[14] + Thread.currentThread().getName() + messages[16]);
	    Krb5Debug2.out(10, messages[12]);
	    Krb5Debug2.out(10, preCalc);
	    Krb5Debug2.out(10, messages[13]);
	    Krb5Debug2.out(10, payload);
	    Krb5Debug2.out(10, messages[17]);
	    Krb5Debug2.out(10, String.valueOf(key.getEType()));
	    Krb5Debug2.out(10, messages[18] + keyUsage);
	}

	/*
	 * Compare newly computed checksum over plain message
	 * with received checksum.
	 */
	if (!Arrays.equals(preCalc, mic)) {
	    // A mismatch raises BAD_MIC; on a match, update returns without storing anything.
	    I18NException.throwGSSException(
		GSSException.BAD_MIC,
		0,
		messages[15]);
	}
    }

    @Override
    byte[] doFinal() throws GSSException {
	// Returns the stored payload array itself rather than a fresh copy.
	if (usage == 3) 
	    return payload;

	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[9], new Integer[] {new Integer(usage)});
	return null;
    }

    /**
     * Texts for exceptions and debug output, looked up by index throughout the class.
     */
    private static final String[] messages;

    // Decodes the message strings, each char XORed with a rotating five-value key
    static {
	String[] encoded = {
	    "", "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", "", ""
	};
	int[] keys = {30, 87, 76, 47, 57};
	messages = new String[encoded.length];
	for (int i = 0; i < encoded.length; i++) {
	    char[] m = encoded[i].toCharArray();
	    for (int j = 0; j < m.length; j++)
		m[j] = (char) (m[j] ^ keys[j % 5]);
	    messages[i] = new String(m).intern();
	}
    }

}
