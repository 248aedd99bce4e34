/*
 * Builds and checks Kerberos wrap tokens whose wire form is a header followed by a keyed checksum
 * over the message. An instance with usage 1 holds outgoing message bytes, and encodeToken emits
 * the header plus the checksum. An instance with usage 2 holds received bytes: newInstance parses
 * their header, verifies the sequence number and returns a new usage 3 instance. That instance is
 * given the message through update, which recomputes the checksum and compares it with the
 * received one, and doFinal then returns the bytes it was built from. Each operation checks usage
 * first and throws if it does not match.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosWrapToken extends Krb5Token2
{
    /**
     * Working token bytes: parseToken replaces the caller's array with a private copy unless the
     * given range already spans the whole array.
     */
    private byte[] token;
    private int offset;
    private int length;
    /**
     * Set only for usage 3, as a copy of the parsed bytes, and returned unchanged by doFinal.
     */
    private byte[] payload;
    private static final String[] messages5;

    /**
     * Parses the bytes during construction; if flags is non-null, parseToken stores it again over
     * what the superclass received.
     */
    protected KerberosWrapToken(final int usage, final byte[] tokenBytes, final int offset, final int length, final MessageProp messageProp, final int sequenceNumber, final boolean initiator, final EncryptionKey encryptionKey, final byte[] flags) throws GSSException {
        super(usage, messageProp, sequenceNumber, initiator, encryptionKey, flags);
        this.parseToken(tokenBytes, offset, length, flags);
    }

    /**
     * Creates a token without bytes; StreamWrapToken2 uses this and supplies its bytes from a
     * stream later.
     */
    protected KerberosWrapToken(final int usage, final MessageProp messageProp, final int sequenceNumber, final boolean initiator, final EncryptionKey encryptionKey, final byte[] flags) throws GSSException {
        super(usage, messageProp, sequenceNumber, initiator, encryptionKey, flags);
    }

    /**
     * Used by decodeToken to also hand the received checksum and header to the superclass, so that
     * update can verify against them.
     */
    private KerberosWrapToken(final int usage, final byte[] tokenBytes, final int offset, final int length, final MessageProp messageProp, final int sequenceNumber, final boolean initiator, final EncryptionKey encryptionKey, final byte[] mic, final byte[] header, final byte[] flags) throws GSSException {
        super(usage, messageProp, sequenceNumber, initiator, encryptionKey, mic, header, flags);
        this.parseToken(tokenBytes, offset, length, flags);
    }

    private void parseToken(final byte[] token, final int offset, final int length, final byte[] flags) throws GSSException {
        if (token == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, KerberosWrapToken.messages5[19]);
        }
        this.token = token;
        this.offset = offset;
        this.length = length;
        // Copies whenever the range is not the whole array. For example, a 10-byte array with
        // offset 2 and length 5 yields a 5-byte copy and offset 0, while offset 0 with length 10
        // keeps the caller's array as it is.
        if (offset != 0 || token.length - offset != length) {
            // Rejects a range that runs past the end: 10 bytes with offset 8 and length 5 leaves
            // only 2 bytes, which is fewer than 5.
            if (token.length - offset < length) {
                final Integer[] arguments = { new Integer(token.length), new Integer(offset), new Integer(length) };
                I18NException.throwGSSException(GSSException.FAILURE, 0, KerberosWrapToken.messages5[18], arguments);
            }
            final byte[] copy = new byte[length];
            System.arraycopy(token, offset, copy, 0, length);
            this.token = copy;
            this.offset = 0;
        }
        if (flags != null) {
            this.flags = flags;
        }
        // Offset is 0 here on both paths, so the payload is the whole working token; only decoded
        // (usage 3) instances keep one.
        if (this.usage == 3) {
            System.arraycopy(this.token, this.offset, this.payload = new byte[this.length], 0, this.length);
        }
    }

    @Override
    byte[] encodeToken() throws GSSException {
        // Only usage 1 instances produce wire bytes; any other usage gets UNAVAILABLE, reported
        // with its usage value.
        if (this.usage != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, KerberosWrapToken.messages5[3], new Integer[] { new Integer(this.usage) });
        }
        try {
            if (KerberosWrapToken.debug.on(6)) {
                KerberosWrapToken.debug.out(6, KerberosWrapToken.messages5[0] + this.length + KerberosWrapToken.messages5[4] + this.offset + KerberosWrapToken.messages5[1]);
                KerberosWrapToken.debug.out(6, this.token);
            }
            int keyUsage;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The header is written first and is also input to the checksum, so the checksum
            // covers header and message together.
            final byte[] buildHeader = this.buildHeader();
            byteArrayOutputStream.write(buildHeader);
            // The sender uses 25 when it is the initiator, and update makes the opposite choice
            // (23 for the initiator). A receiver in the other role therefore computes with the
            // same key usage the sender used.
            keyUsage = (this.initiator ? 25 : 23);
            final byte[] checksum = this.checksum(buildHeader, this.token, this.key, keyUsage, true);
            byteArrayOutputStream.write(checksum);
            return byteArrayOutputStream.toByteArray();
        }
        catch (GSSException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, KerberosWrapToken.messages5[2], new String[] { ex2.toString() });
            return null;
        }
    }

    @Override
    Krb5Token newInstance() throws GSSException {
        if (this.usage != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, KerberosWrapToken.messages5[16], new Integer[] { new Integer(this.usage) });
        }
        if (KerberosWrapToken.debug.on(10)) {
            KerberosWrapToken.debug.out(10, KerberosWrapToken.messages5[17]);
            KerberosWrapToken.debug.out(10, this.token);
        }
        // Decodes this.token, which parseToken set to the received bytes.
        return this.decodeToken(this.token);
    }

    protected Krb5Token decodeToken(final byte[] tokenBytes) throws GSSException {
        try {
            final TokenParts2 parseHeader = this.parseHeader(tokenBytes);
            // The parsed sequence number is checked with the key and role, and the returned value
            // becomes the new token's sequence number.
            final int verifySequenceNumber = new Krb5ChecksumHelper().verifySequenceNumber(parseHeader.getSequenceNumber(), this.initiator, this.key);
            final MessageProp messageProp = new MessageProp(false);
            // The new usage 3 instance takes the whole received array as its token and payload,
            // plus the parsed checksum, header and flags.
            return new KerberosWrapToken(3, tokenBytes, 0, tokenBytes.length, messageProp, verifySequenceNumber, this.initiator, this.key, parseHeader.getChecksum(), parseHeader.getHeader(), parseHeader.getFlags());
        }
        catch (GSSException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, KerberosWrapToken.messages5[5], new String[] { ex2.toString() });
            return null;
        }
    }

    @Override
    void update(final byte[] data, final int dataOffset, final int dataLength) throws GSSException {
        if (this.usage != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, KerberosWrapToken.messages5[15], new Integer[] { new Integer(this.usage) });
        }
        // Copies the given range so that the checksum sees exactly dataLength bytes.
        final byte[] messageBytes = new byte[dataLength];
        int keyUsage;
        System.arraycopy(data, dataOffset, messageBytes, 0, dataLength);
        keyUsage = (this.initiator ? 23 : 25);
        // Recomputed over the stored header and the message, for comparison with the received mic.
        final byte[] checksum = this.checksum(this.checksumHeader, messageBytes, this.key, keyUsage, true);
        if (KerberosWrapToken.debug.on(10)) {
            KerberosWrapToken.debug.out(10, KerberosWrapToken.messages5[14] + Thread.currentThread().getName() + KerberosWrapToken.messages5[12]);
            KerberosWrapToken.debug.out(10, KerberosWrapToken.messages5[11]);
            KerberosWrapToken.debug.out(10, checksum);
            KerberosWrapToken.debug.out(10, KerberosWrapToken.messages5[8]);
            KerberosWrapToken.debug.out(10, messageBytes);
            KerberosWrapToken.debug.out(10, KerberosWrapToken.messages5[9]);
            KerberosWrapToken.debug.out(10, String.valueOf(this.key.getEType()));
            KerberosWrapToken.debug.out(10, KerberosWrapToken.messages5[7] + keyUsage);
        }
        // Exact byte comparison. On a match the method returns silently; otherwise both values are
        // logged if debug is on, and BAD_MIC is thrown.
        if (Arrays.equals(checksum, this.mic)) {
            return;
        }
        if (KerberosWrapToken.debug.on(10)) {
            KerberosWrapToken.debug.out(10, KerberosWrapToken.messages5[13]);
            KerberosWrapToken.debug.out(10, this.mic);
            KerberosWrapToken.debug.out(10, checksum);
        }
        I18NException.throwGSSException(GSSException.BAD_MIC, 0, KerberosWrapToken.messages5[10]);
    }

    @Override
    byte[] doFinal() throws GSSException {
        // Only usage 3 has a payload; every other usage gets UNAVAILABLE.
        if (this.usage == 3) {
            return this.payload;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, KerberosWrapToken.messages5[6], new Integer[] { new Integer(this.usage) });
        return null;
    }

    static {
        // The message table is stored masked and unmasked once at class load.
        final String[] encoded = {
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", ""
        };
        final String[] array = new String[20];
        // Each character is XORed with one of five key values, chosen by its position mod 5, and
        // then interned. Slots keep their encoded index, so messages5[0] to messages5[19] match
        // the uses above.
        for (int index = 0; index < encoded.length; index++) {
            final char[] charArray = encoded[index].toCharArray();
            int position = 0;
            while (position < charArray.length) {
                charArray[position] ^= (char)((position % 5 == 0) ? 84 : ((position % 5 == 1) ? 81 : ((position % 5 == 2) ? 120 : ((position % 5 == 3) ? 9 : 100))));
                position++;
            }
            array[index] = new String(charArray).intern();
        }
        messages5 = array;
    }
}
