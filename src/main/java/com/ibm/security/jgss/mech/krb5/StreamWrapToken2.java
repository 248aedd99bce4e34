/*
 * Reads a wrap token from an input stream instead of a byte array. The constructor requires a
 * non-null stream and throws FAILURE otherwise. newInstance, allowed only for usage 2, reads the
 * mechanism token from that stream and passes the bytes to the inherited decodeToken. The result
 * is a usage 3 KerberosWrapToken that is used through update and doFinal.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken2 extends KerberosWrapToken
{
    /**
     * Source of the token bytes, assigned only in the constructor.
     */
    private InputStream stream;
    private static final String[] messages;

    protected StreamWrapToken2(final int usage, final InputStream stream, final MessageProp messageProp, final int sequenceNumber, final boolean initiator, final EncryptionKey encryptionKey, final byte[] flags) throws GSSException {
        super(usage, messageProp, sequenceNumber, initiator, encryptionKey, flags);
        if (stream != null) {
            this.stream = stream;
        }
        else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, StreamWrapToken2.messages[0]);
        }
    }

    @Override
    Krb5Token newInstance() throws GSSException {
        if (this.usage != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, StreamWrapToken2.messages[1], new Integer[] { new Integer(this.usage) });
        }
        // The stream is read here, at decode time, rather than in the constructor.
        return this.decodeToken(this.readMechToken(this.stream));
    }

    static {
        // The message table is stored masked and unmasked once at class load.
        final String[] encoded = { "", "" };
        final String[] array = new String[2];
        // Uses the same unmasking loop as KerberosWrapToken but with its own five key values; the
        // two slots are the indexes 0 and 1 used above.
        for (int index = 0; index < encoded.length; index++) {
            final char[] charArray = encoded[index].toCharArray();
            int position = 0;
            while (position < charArray.length) {
                charArray[position] ^= (char)((position % 5 == 0) ? 119 : ((position % 5 == 1) ? 40 : ((position % 5 == 2) ? 44 : ((position % 5 == 3) ? 53 : 74))));
                position++;
            }
            array[index] = new String(charArray).intern();
        }
        messages = array;
    }
}
