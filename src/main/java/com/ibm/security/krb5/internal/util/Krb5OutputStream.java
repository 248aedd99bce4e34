package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A buffered OutputStream for use when writing Kerberos data.  It is
 * initialized with an OutputStream, and provides methods for
 * writing Kerberos data types to the stream.
 *
 * @see BufferedOutputStream
 */
public class Krb5OutputStream extends BufferedOutputStream {
    
    private static Charset charset;

    protected int marker = 0x503;

    static {
        // choose the charset used for encoding strings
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
     * Constructs a Kerberos output stream from an already initialized
     * OutputStream.
     *
     */
    public Krb5OutputStream(OutputStream ostream) {
        super(ostream);
    }
    
    /**
     * Constructs a Kerberos output stream from an already initialized
     * OutputStream with a specific marker value.
     *
     * @param ostream The OutputStream that is used.
     * @param tag The value stored as the marker.
     *
     */
    public Krb5OutputStream(OutputStream ostream, int tag) {
        super(ostream);
        marker = tag;
    }
    
    /**
     * Writes a Kerberos 4-byte int to the stream.
     *
     */
    public void writeInt(int i) throws IOException {
        writeFourBytes(i);
    }
    
    /**
     * Writes a Kerberos 2-byte int to the stream.
     *
     */
    public void writeShort(int i16) throws IOException {
        writeTwoBytes(i16);
    }
    
    /**
     * Writes a byte to the stream.
     *
     */
    public void writeByte(int i8) throws IOException {
        write(i8 & 0xff);
    }
    
    /**
     * Writes a 4-byte value to the stream.
     */
    protected void writeFourBytes(int i) throws IOException {
        final int byteNum = 4;
        byte[] b = new byte[byteNum];
        b[0] = (byte)((i >>> 24) & 0xFF);
        b[1] = (byte)((i >>> 16) & 0xFF);
        b[2] = (byte)((i >>> 8) & 0xFF);
        b[3] = (byte)(i & 0xFF);
        write(b, 0, byteNum);
    }
    
    /**
     * Writes a 2-byte value to the stream.
     *
     */
    protected void writeTwoBytes(int i16) throws IOException {
        final int byteNum = 2;
        byte[] b = new byte[byteNum];
        b[0] = (byte)((i16 & 0xFF00) >>> 8 & 0xFF);
        b[1] = (byte)(i16 & 0xFF);
        write(b, 0, byteNum);
    }
    
    /**
     * Writes a String to the stream in the GeneralString format.
     *
     */
    protected void writeString(String data) throws IOException {
        if (data == null) {
            return;
        }
        byte[] tmp = data.getBytes(charset);
            writeInt(tmp.length);
            if (tmp.length > 0) {
                write(tmp);
            }
    }
     private static char[] toCharsDecoded(String s)

    {

        char[] chs = s.toCharArray();

        // a single-character literal gets an extra mask on its only character
        if (chs.length == 1) {

            chs[0] ^= 0x4B;

        }

        return chs;

    }



    private static String toStringDecoded(final char[] chs)

    {

        char[] cArray = chs;

        for (int i = 0; i < cArray.length; i++) {

            // each character is masked with a key cycling over five values
            switch (i%5) {

                case 0: cArray[i] ^= 0x2A; break;

                case 1: cArray[i] ^= 0x5E; break;

                case 2: cArray[i] ^= 0x67; break;

                case 3: cArray[i] ^= 0x47; break;

                case 4: cArray[i] ^= 0x4B; break;

            }

        }

        return (new String(cArray)).intern();

    }

}
