/*
 * Holds the shared state, construction checks and header handling for tokens that carry a usage
 * type, sequence number, message properties, key and crypto suite. The static factories pick a
 * CryptoSuite from the QOP of the message properties, or from the key's encryption type for QOP 0
 * and 9. They then choose the concrete class by the suite's sign algorithm: 6, 8 and 9 give
 * ByteArrayToken or InputStreamToken, and 7 gives WrapToken2 or Rc4StreamToken, for byte-array and
 * stream input respectively. On the sending side write emits the 8-byte header from buildHeader.
 * On the receiving side parseToken splits incoming bytes into header fields, sequence bytes,
 * checksum and the rest.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5Token3 extends Krb5Token {

    /**
     * The first two header bytes; parseToken rejects any token whose first two bytes differ from
     * these.
     */
    protected static final byte[] tokenId = { 0x02, 0x01 };
    /**
     * The two bytes that close the 8-byte header; parseToken skips them without checking their
     * value.
     */
    protected static final byte[] filler = { (byte) 0xFF, (byte) 0xFF };
    /**
     * Written into the seal algorithm slot when the message properties do not ask for privacy.
     */
    protected static final byte[] noSealAlg =
                { (byte) 0xFF, (byte) 0xFF };

    /**
     * Kept only after the constructor has checked that the usage type is 1, 2 or 3.
     */
    protected int usage;
    protected int sequenceNumber = 0;
    protected CryptoSuite cryptoSuite = null;
    protected MessageProp messageProp = null;
    protected boolean initiator = true;
    protected EncryptionKey key = null;

    // Only used for InputStream-Based WRAP tokens.
    protected byte[] pendingBytes = null;

    private static Debug debug = new Debug();

    /**
     * Message strings built once at class load, used by index for error and debug text throughout
     * this class.
     */
    private static final String[] messages = getMessages();

    /* Decodes the XOR-masked message strings. */
    private static String[] getMessages() {
        final String[] objects = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        for (int n = 0; n < objects.length; n++) {
            char[] charArray = objects[n].toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                int mask;
                switch (i % 5) {
                case 0 : mask = 24; break;
                case 1 : mask = 1; break;
                case 2 : mask = 52; break;
                case 3 : mask = 38; break;
                default: mask = 9; break;
                }
                charArray[i] = (char) (charArray[i] ^ mask);
            }
            objects[n] = new String(charArray).intern();
        }
        return objects;
    }
        
    /**
     * Checks run in a fixed order (usage type, message properties, crypto suite, then key), and
     * the fields are assigned only after all checks.
     */
    protected Krb5Token3(
            int usageType,
            MessageProp msgProp,
            int seqNumber,
            boolean initiator,
            EncryptionKey key,
            CryptoSuite cryptoSuiteIn)
            throws GSSException {
        switch (usageType) {
        case 1:
        case 2:
        case 3:
            this.usage = usageType;
            break;
        default:
            // Any usage value other than 1, 2 or 3, such as 0 or 4, is reported as FAILURE with
            // the value as argument.
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    messages[3],
                    new Integer[] { new Integer(usageType) });
        }

        if (msgProp == null) {
            I18NException.throwGSSException(
                    GSSException.BAD_QOP,
                    0,
                    messages[2]);
   }
        if (cryptoSuiteIn == null) {
            I18NException.throwGSSException(
                    GSSException.BAD_QOP,
                    0,
                    messages[4]);
   }
        if (key == null) {
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    messages[5]);
        }

        this.messageProp = msgProp;
        this.cryptoSuite = cryptoSuiteIn;
        this.sequenceNumber = seqNumber;
        this.initiator = initiator;
        this.key = key;
    }

    /**
     * Leaves every field at its declared default: usage 0, sequence number 0, initiator true and
     * the references null.
     */
    protected Krb5Token3() {
    }

    /**
     * Builds a token over a slice of a byte array; the suite is selected first so that whichever
     * class is created receives the same suite.
     */
    static Krb5Token3 createTokenFromBytes(
            int usageType,
            byte[] data,
            int offset,
            int length,
            MessageProp msgProp,
            int seqNumber,
            boolean initiator,
            EncryptionKey key)
            throws GSSException {

        CryptoSuite cryptoSuite = selectCryptoSuite(msgProp, key);

        // Only the sign algorithm of the selected suite decides the class; the usage type is
        // checked later by the constructor.
        switch (cryptoSuite.getSignAlg()) {
            case 6:
            case 8:
            case 9:
                return new ByteArrayToken(
                        usageType,
                        data,
                        offset,
                        length,
                        msgProp,
                        seqNumber,
                        initiator,
                        key,
                        cryptoSuite);
            case 7:
                return new WrapToken2(
                        usageType,
                        data,
                        offset,
                        length,
                        msgProp,
                        seqNumber,
                        initiator,
                        key,
                        cryptoSuite);
            default:
                I18NException.throwGSSException(
                        GSSException.BAD_QOP,
                        0,
                        messages[7],
                        new Integer[] { new Integer(cryptoSuite.getSignAlg()) });
        }
        // Reached only if the error call for an unknown sign algorithm returns instead of
        // throwing, in which case the caller gets null.
        return null;
    }

    /**
     * The stream counterpart of createTokenFromBytes, with the same suite selection and the same
     * error handling for unknown sign algorithms.
     */
    static Krb5Token3 createTokenFromStream(
            int usageType,
            InputStream is,
            MessageProp msgProp,
            int seqNumber,
            boolean initiator,
            EncryptionKey key)
            throws GSSException {

        CryptoSuite cryptoSuite = selectCryptoSuite(msgProp, key);

        // Same mapping as for byte arrays, but to the stream classes: InputStreamToken for 6, 8
        // and 9, and Rc4StreamToken for 7.
        switch (cryptoSuite.getSignAlg()) {
            case 9:
            case 6:
            case 8:
                return new InputStreamToken(
                        usageType,
                        is,
                        msgProp,
                        seqNumber,
                        initiator,
                        key,
                        cryptoSuite);
            case 7:
                return new Rc4StreamToken(
                        usageType,
                        is,
                        msgProp,
                        seqNumber,
                        initiator,
                        key,
                        cryptoSuite);
            default:
                I18NException.throwGSSException(
                        GSSException.BAD_QOP,
                        0,
                        messages[8],
                        new Integer[] {new Integer(cryptoSuite.getSignAlg()) });
        }
        return null;
    }

    /*
     * Selects the crypto suite for the given QOP; QOP 0 and 9 derive it from
     * the encryption type of the key.
     */
    static CryptoSuite selectCryptoSuite(int qop, EncryptionKey key)
            throws GSSException {
        // QOP 0 returns early with a suite built from the key type; every other accepted QOP falls
        // through to the common CryptoSuite(algorithm, qop) at the end.
        int algorithm = 0;
        CryptoSuite cryptoSuite = null;
        if (qop == 0) {
            // QOP 0 needs the key's encryption type, so a null key is reported as FAILURE here.
            if (key == null) {
                I18NException.throwGSSException(GSSException.FAILURE,
                        0, messages[11]);
            }

            int encType = key.getEType();
            // Example: encryption type 16 gives CryptoSuite(5, 8), the same suite an explicit QOP
            // 8 produces; an RC4-HMAC type gives (4, 7), as QOP 7 would, and any other type gives
            // (2, 6), as QOP 6 would.
            if (encType == 16) {
                cryptoSuite =
                        new CryptoSuite(5, 8);
            } else if (EncryptedData.isRc4HMacEncType(encType)) {
                cryptoSuite =
                        new CryptoSuite(4, 7);
            } else {
                cryptoSuite =
                        new CryptoSuite(2, 6);
            }
            // Debug level 6 logs the chosen suite together with the key's encryption type.
            debug.out(6, messages[9] + cryptoSuite + messages[13]
                    + encType);
            return cryptoSuite;
        }

        // Explicit QOPs 8, 6 and 7 fix the first argument as 5, 2 and 4. QOP 9 picks it from the
        // key type as QOP 0 does but keeps 9 as the second argument, so type 16 gives
        // CryptoSuite(5, 9).
        if (qop == 8) {
            algorithm = 5;
        } else if (qop == 6) {
            algorithm = 2;
        } else if (qop == 7) {
            algorithm = 4;
        } else if (qop == 9) {
            int encType = key.getEType();
            if (encType == 16) {
                algorithm = 5;
            } else if (EncryptedData.isRc4HMacEncType(encType)) {
                algorithm = 4;
            } else {
                algorithm = 2;
            }
        } else {
            // Any other QOP, such as 1 or 10, is reported as BAD_QOP with the value.
            I18NException.throwGSSException(GSSException.BAD_QOP,
                    0, messages[12],
                    new Integer[] { new Integer(qop) });
        }
        cryptoSuite = new CryptoSuite(algorithm, qop);
        debug.out(6, messages[10] + cryptoSuite);
        return cryptoSuite;
    }

    /* Selects the crypto suite from the QOP of the message properties. */
    private static CryptoSuite selectCryptoSuite(
            MessageProp msgProp,
            EncryptionKey key)
            throws GSSException {
        // Null message properties are reported as BAD_QOP before any QOP is read.
        if (msgProp == null) {
            I18NException.throwGSSException(
                    GSSException.BAD_QOP,
                    0,
                    messages[1]);
   }
        return selectCryptoSuite(msgProp.getQOP(), key);
    }

    /*
     * Builds the 8-byte token header.
     */
    protected byte[] buildHeader() throws GSSException {

        /* Header is the token id, sign algorithm, seal algorithm and filler bytes. */
        final int length = tokenId.length + 2 + 2 + filler.length;
        // Example: 2 id bytes + 2 sign + 2 seal + 2 filler = 8, so the check below fails only if
        // one of the constant arrays changes length.
        byte[] header = new byte[length];

        if (header.length != 8)
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    messages[6],
                    new Integer[] { new Integer(header.length), new Integer(8)});

        int pos = 0;
        System.arraycopy(tokenId, 0, header, pos, tokenId.length);
        pos += tokenId.length;
        // Offsets 2-3 take the sign algorithm bytes; the fixed 8-byte layout needs getSignAlgBytes
        // and getSealAlgBytes to return exactly two bytes each.
        byte[] checksumType = cryptoSuite.getSignAlgBytes();
        System.arraycopy(checksumType, 0, header, pos, checksumType.length);
        pos += checksumType.length;
        byte[] sealAlg = noSealAlg; 
        // Without privacy, offsets 4-5 hold 0xFF 0xFF; with privacy they hold the suite's seal
        // algorithm bytes.
        if (messageProp.getPrivacy())
            sealAlg = cryptoSuite.getSealAlgBytes();
        System.arraycopy(sealAlg, 0, header, pos, sealAlg.length);
        pos += sealAlg.length;

        /* Finally, write the filler bytes. */
        System.arraycopy(filler, 0, header, pos, filler.length);
        return header;  
    }

    /*
     * Writes the token header to the given buffer.
     */
    protected void write(ByteArrayOutputStream buffer) throws GSSException {
        // A null buffer is reported as an illegal argument before the header is built.
        if (buffer == null){
            I18NException.throwIllegalArgumentException(messages[0]);
        }
        // Only the 8 header bytes are appended to the buffer here.
        byte[] header = buildHeader();
        buffer.write(header, 0, header.length);
    }

    /*
     * Gets the sequence number from this token object.
     */
    int getSequenceNumber() {
        return sequenceNumber;
    }

    /*
     * Splits a received token into its header fields, sequence number,
     * checksum and remaining data.
     */
    protected ParsedToken parseToken(byte[] data) throws Exception {
        // A null token is reported as DEFECTIVE_TOKEN.
        if (data == null) {
            I18NException.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN,
                    0,
                    messages[21]);
   }

        // The first 8 bytes are copied whole so the ParsedToken keeps the raw header; data shorter
        // than 8 bytes makes arraycopy throw IndexOutOfBoundsException.
        byte[] header = new byte[8];
        int pos = 0;
        System.arraycopy(data, 0, header, 0, 8);

        /* Token id */ 
        byte[] givenTokenID = new byte[tokenId.length];
        System.arraycopy(data, pos, givenTokenID, 0, tokenId.length);
        debug.out(10, messages[14]);
        debug.out(10, givenTokenID);
        // A token id other than 0x02 0x01 is reported with its two byte values joined as text; for
        // example, bytes 1 and 2 give "12".
        if (!Arrays.equals(givenTokenID, tokenId)) {
            I18NException.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN,
                    0,
                    messages[17],
                    new String[] { Byte.toString(givenTokenID[0])
                            + Byte.toString(givenTokenID[1])});
        }
        pos += tokenId.length;

        byte[] shortBytes = new byte[2];
        System.arraycopy(data, pos, shortBytes, 0, 2);
        // Offsets 2-3 hold the sign algorithm and 4-5 the seal algorithm; the same two-byte buffer
        // is reused for both reads.
        int signAlg = CryptoSuite.readSignAlg(shortBytes);
        debug.out(10, messages[19] + signAlg);
        pos += 2;

        System.arraycopy(data, pos, shortBytes, 0, 2);
        int sealAlg = CryptoSuite.readSealAlg(shortBytes);
        debug.out(10, messages[20] + sealAlg);
        pos += 2;

        /* Skip the filler bytes. */
        pos += filler.length;

        /* Next 8 are the sequence number .. */
        byte[] seqBytes = new byte[8];
        // Bytes 8-15 are the sequence number, copied raw and not interpreted here.
        System.arraycopy(data, pos, seqBytes, 0, 8);
        debug.out(10, messages[15]);
        debug.out(10, seqBytes);
        pos += 8;

        /* .. and then the checksum, 20 bytes for some algorithms, else 8. */
        int len = 8;
        // The checksum is 20 bytes when the seal algorithm read is 8, or when it is 9 and this
        // token's own suite has sign algorithm 8; otherwise it is 8 bytes. Example: seal 9 with a
        // suite whose sign algorithm is 6 gives 8 bytes, so the data starts at offset 24; with 20
        // bytes it starts at 36.
        if (sealAlg == 8
                || (sealAlg == 9
                   && cryptoSuite.getSignAlg() == 8))
            len = 20;
        byte[] checksum = new byte[len];
        System.arraycopy(data, pos, checksum, 0, len);
        debug.out(10, messages[16]);
        debug.out(10, checksum);
        pos += len;

        // Everything after the checksum becomes the remaining buffer, which is empty when the
        // token ends exactly at the checksum.
        byte[] buffer = new byte[data.length - pos];
        System.arraycopy(data, pos, buffer, 0, buffer.length);
        debug.out(10, messages[18]);
        debug.out(10, buffer);
        // The sign and seal values stored are those read from the data, not those of this token's
        // suite.
        return new ParsedToken(signAlg, sealAlg, header, seqBytes,
                checksum, buffer);
    }

    /**
     * Each subclass supplies the payload bytes of its own token.
     */
    abstract byte[] getPayload() throws GSSException;

}
