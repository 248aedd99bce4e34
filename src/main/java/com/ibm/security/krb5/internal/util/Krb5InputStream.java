package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A buffered InputStream for use when reading Kerberos data.  It is
 * initialized with an InputStream, and provides methods for
 * reading Kerberos data types from the stream.
 *
 * @see BufferedInputStream
 */

public class Krb5InputStream extends BufferedInputStream 
{
    
    /**
     * This field allows a class that is a subclass of Krb5InputStream to read 
     * a short from the InputStream and still know what the value of the field
     * is.
     *
     */
    protected int lastShort = 0x503;
    
    private static Charset charset;
    private static final String[] strings = new String[11];
    
    /**
     * A flag selecting the byte ordering used by
     * {@link #readUnsignedInt(int) readUnsignedInt}.  If true, the first
     * byte read is the most significant one.  If false, the first byte
     * read is the least significant one.
     *
     */
    private boolean bigEndian = true;

    static {
        strings[0] = toStringDecoded(toCharsDecoded(""));
        strings[1] = toStringDecoded(toCharsDecoded(""));
        strings[2] = toStringDecoded(toCharsDecoded(""));
        strings[3] = toStringDecoded(toCharsDecoded(""));
        strings[4] = toStringDecoded(toCharsDecoded(""));
        strings[5] = toStringDecoded(toCharsDecoded(""));
        strings[6] = toStringDecoded(toCharsDecoded(""));
        strings[7] = toStringDecoded(toCharsDecoded(""));
        strings[8] = toStringDecoded(toCharsDecoded(""));
        strings[9] = toStringDecoded(toCharsDecoded(""));
        strings[10] = toStringDecoded(toCharsDecoded(""));

        // choose the charset used for decoding strings
        try {
        if (System.getProperty(toStringDecoded(toCharsDecoded(""))).equals(toStringDecoded(toCharsDecoded("")))) {
            String property = System.getProperty(toStringDecoded(toCharsDecoded("")));
            if (property != null && property.equalsIgnoreCase("")) {
                charset = Charset.forName(toStringDecoded(toCharsDecoded("")));
            } else if (PlatformInfo.useAlternateCharset()) {
                charset = Charset.forName(toStringDecoded(toCharsDecoded("")));
            } else {
                charset = Charset.forName(toStringDecoded(toCharsDecoded("")));
            }
        } else if (PlatformInfo.useAlternateCharset()) {
            charset = Charset.forName(toStringDecoded(toCharsDecoded("")));
        } else {
            charset = Charset.forName(toStringDecoded(toCharsDecoded("")));
        }
        } catch (IllegalArgumentException e) {
            charset = Charset.defaultCharset();
        }
    }

    /**
     * Constructs a Krb5InputStream to read from an already initialized
     * InputStream.
     *
     */
    public Krb5InputStream(InputStream istream) {
        super(istream);
    }

    /**
     * Reads an arbitrary data type whose length is between 0 and 4 bytes
     * from the InputStream and returns the value as an unsigned int.
     *
     */
    public int readUnsignedInt(int byteNum) throws IOException {
        // read in data
        byte[] b = new byte[byteNum];
        if (readNBytes(b, 0, byteNum) != byteNum)
            throw new EOFException();
        
        int tmp;
        int tmpInt = 0;
        
        // combine data into an int
        for (int i = 0; i < byteNum; i++) {
            if (bigEndian) {
                tmp = b[i] & 0xff;
                tmp <<= 8 * (byteNum - i - 1);
                tmpInt |= tmp;
            } else {
                tmp = b[i] & 0xff;
                tmp <<= 8 * i;
                tmpInt |= tmp;
            }
        }
        
        return tmpInt;
    }
    
    /**
     * Reads a Kerberos short from the InputStream and returns the value
     * in an int.
     *
     */
    public int readShort() throws IOException {
        
        return readUnsignedShort();
    }
    
    /**
     * Reads a Kerberos length value from the InputStream and returns
     * the value in an int.
     *
     */
    public int readLength() throws IOException {
        
        return readInt();
    }
    
    /**
     * Reads a Kerberos short from the InputStream and returns the value
     * in an int, as well as storing it in the object field
     * {@link #lastShort lastShort} in case the calling class wants to
     * get to the actual value of the short read rather than just the int
     * that is interpreted from it.
     *
     */
    public int readStoredShort() throws IOException {
        lastShort = readUnsignedShort();
        return lastShort;
    }
    
    /**
     * Reads a 4-byte int from the InputStream.
     *
     */
    protected int readInt() throws IOException {
        
        final int intSize = 4;
        byte[] b = new byte[intSize];
        if (readNBytes(b,0,intSize) != intSize)
            throw new EOFException();
        return (b[3] & 0xFF ) | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
    }
    
    /**
     * Reads a 2-byte int from the InputStream.
     *
     */
    protected int readUnsignedShort() throws IOException {
        
        final int shortSize = 2;
        byte[] b = new byte[shortSize];
        if (readNBytes(b,0,shortSize) != shortSize)
            throw new EOFException();
        return (b[1] & 0xFF ) | (b[0] & 0xFF) << 8;
    }
    
    /**
     * Reads a GeneralString from the InputStream and returns it as a 
     * String.
     *
     */
    protected String readString() throws IOException {
        byte[] strbytes = readByteArray();
        if (strbytes != null) {
            String data = new String(strbytes, charset);
            if (Krb5Debug.on(Krb5Debug.KDC)) {
                Krb5Debug dbg = new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[1]);
                dbg.out(Krb5Debug.KDC, strings[2] + data);
            }
            return data;
        }
        return null;
    }

    protected byte[] readByteArray() throws IOException {
        int len = readLength();
            if (len < 0)
                throw new IOException(strings[5] + len);
        
            if (len > available())
                throw new IOException(strings[3] + len);
        if (len > 0) {
            byte[] byteArray = new byte[len];
            int actuallyRead = read(byteArray, 0, len);

                if (actuallyRead != len) {
                    throw new IOException(strings[10] + len + strings[6]+ actuallyRead + strings[8]);
                }

            if (Krb5Debug.on(Krb5Debug.KDC)) {
                Krb5Debug dbg = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[7]);

                dbg.out(Krb5Debug.KDC, strings[9] + new HexDumpEncoder().encodeBuffer(byteArray));
            }
            return byteArray;
        } else {
            return null;
        }
    }
    private static char[] toCharsDecoded(String s)

    {

        char[] chs = s.toCharArray();

        // a single-character literal gets an extra mask on its only character
        if (chs.length == 1) {

            chs[0] ^= 0x30;

        }

        return chs;

    }



    private static String toStringDecoded(final char[] chs)

    {

        char[] cArray = chs;

        for (int i = 0; i < cArray.length; i++) {

            // each character is masked with a key cycling over five values
            switch (i%5) {

                case 0: cArray[i] ^= 0x6A; break;

                case 1: cArray[i] ^= 0x72; break;

                case 2: cArray[i] ^= 0x56; break;

                case 3: cArray[i] ^= 0x51; break;

                case 4: cArray[i] ^= 0x30; break;

            }

        }

        return (new String(cArray)).intern();

    }
    
}
