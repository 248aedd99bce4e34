/*
 * Wraps an input stream as the source of a token whose other fields (usage type, message
 * properties, sequence number, initiator flag, key and crypto suite) are set by the ByteArrayToken
 * superclass. The stream is kept at construction and read only when newInstance is called, which
 * reads one mechanism token from it and decodes it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class InputStreamToken extends ByteArrayToken {

    /**
     * Set only when the constructor is given a non-null stream; newInstance reads from it.
     */
    private InputStream input;

    /**
     * Message strings built once at class load; index 0 reports a null stream and index 1 an
     * unsupported usage.
     */
    private static final String[] messages = getMessages();

    /* Decodes the XOR-masked message strings. */
    private static String[] getMessages() {
        final String[] objects = new String[] { "", "" };
        for (int n = 0; n < objects.length; n++) {
            char[] charArray = objects[n].toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                int mask;
                switch (i % 5) {
                case 0 : mask = 11; break;
                case 1 : mask = 42; break;
                case 2 : mask = 127; break;
                case 3 : mask = 102; break;
                default: mask = 66; break;
                }
                charArray[i] = (char) (charArray[i] ^ mask);
            }
            objects[n] = new String(charArray).intern();
        }
        return objects;
    }

    protected InputStreamToken(
            int usageType,
            InputStream in,
            MessageProp msgProp,
            int seqNumber,
            boolean initiator,
            EncryptionKey key,
            CryptoSuite cryptoSuite)
            throws GSSException {
        super(
                usageType,
                msgProp,
                seqNumber,
                initiator,
                key,
                cryptoSuite);
        
        /* Throw an exception if the input stream is null. */
        if (in != null)
            input = in;
        else
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    messages[0]);
    }

    /*
     * Reads the token from the input stream and decodes it.
     */
    @Override
    Krb5Token newInstance() throws GSSException {
        // Reading from the stream is allowed only for usage type 2; any other value, 1 and 3
        // included, is reported as FAILURE with the usage number as argument.
        if (usage != 2)
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    messages[1],
                    new Integer[] { new Integer(usage) });

        // The bytes read by readMechToken go straight to decodeToken, and nothing here closes the
        // stream.
        return decodeToken(readMechToken(input));
    }
}
