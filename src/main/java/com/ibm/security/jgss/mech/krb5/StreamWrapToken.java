/*
 * Wrap token whose serialized form is read from an input stream instead of a byte array. The
 * constructor keeps the stream. newInstance, allowed only for usage 2, reads the mechanism token
 * from that stream and hands the bytes to the inherited unwrapBytes, which parses and checks them.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends WrapToken {

    private InputStream stream;

    protected StreamWrapToken(
	int usage, InputStream stream,
	MessageProp prop, 
	int initialSequenceNumber, boolean localFlag, 
	EncryptionKey key, byte[] flags)
	throws GSSException {

        super(usage, prop, initialSequenceNumber,
              localFlag, key,
              flags);

          // A null stream is rejected here, after the parent constructor has already run, so
          // newInstance never reads from null.
          if (stream != null) 
            this.stream = stream ;
          else
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);

      }

    @Override
    Krb5Token newInstance() throws GSSException {

	if (usage != 2)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] {new Integer(usage)});

	return unwrapBytes(readMechToken(stream));

    }

    private static final String[] messages;

    // Decodes the message strings, each char XORed with a rotating five-value key
    static {
	String[] encoded = { "", "" };
	int[] keys = {124, 55, 68, 34, 101};
	messages = new String[encoded.length];
	for (int i = 0; i < encoded.length; i++) {
	    char[] m = encoded[i].toCharArray();
	    for (int j = 0; j < m.length; j++)
		m[j] = (char) (m[j] ^ keys[j % 5]);
	    messages[i] = new String(m).intern();
	}
    }
}
