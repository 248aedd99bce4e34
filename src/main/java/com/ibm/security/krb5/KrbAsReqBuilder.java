package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.EType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

/**
 * This class builds a request to send to an AS.
 * 
 * Acquiring credentials for a principal is a four stage process. First an instance of 
 * this class is instantiated. Any options which wish to be overridden are set.
 * 
 * Then, a call to action sends the request to the designated KDC, and processes the reply.
 * 
 * Finally, a call to getCreds returns the credentials
 */
public class KrbAsReqBuilder {

    private KDCOptions options;
    private PrincipalName principal;
    private PrincipalName target;
    private KerberosTime	startTime, endTime,renewTill;
    private  HostAddresses 	addresses;
    private final char[] password;
    private final KeyTab keyTab;
    private PAData[] preAuthData;
    int[] etypes;
    
    private KrbAsReq request;
    private KrbAsRep reply;
	private static Krb5Debug debug;
	private BuilderState state;

	private static final String[] messages;

	static {
		messages = unmask(new String[] {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", ""
		});
		debug = new Krb5Debug(messages[15] + Thread.currentThread().getName() + messages[14]);
	}

	/**
	 * Reverses the XOR masking applied to the string table
	 * @param masked the masked strings
	 * @return the plain strings, interned
	 */
	private static String[] unmask(String[] masked) {
		String[] result = new String[masked.length];
		for (int i = 0; i < masked.length; i++) {
			char[] chars = masked[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 5) {
					case 0:
						mask = 113;
						break;
					case 1:
						mask = 7;
						break;
					case 2:
						mask = 120;
						break;
					case 3:
						mask = 19;
						break;
					default:
						mask = 28;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			result[i] = new String(chars).intern();
		}
		return result;
	}
	
	/**
	 * Set up the principal who desires the authentication
	 * @param clientName name of the client
	 * @throws KrbException
	 */
	private void setPrincipal(PrincipalName clientName) throws KrbException { 
		principal = clientName; 
		state = BuilderState.INIT;
	}

	/**
	 * Sets a requesting principal and KeyTable to be used 
	 * @param principal the requesting principal
	 * @param keyTab the keys to use when protecting the request
	 * @throws KrbException
	 */
    public KrbAsReqBuilder(PrincipalName principal, KeyTab keyTab) throws KrbException {
		setPrincipal(principal);
		this.keyTab = keyTab;
		password = null;
    }

	/**
	 * Adds a password to the requesting principal to use
	 * @param principal the requesting principal
	 * @param password the password to use
	 * @throws KrbException
	 */
    public KrbAsReqBuilder(PrincipalName principal, char[] password)
			throws KrbException {
    	setPrincipal(principal);
    	this.password = password.clone();
    	keyTab = null;
    }

    /**
     * Generate the keys for an AS Request
     * 
     * For each etype, get the specified salt if available. Keys for etypes without salt 
     * information are derived using a salt found for another etype or, failing that, the 
     * principal's default salt.
     * 
     * If no password was given, this method raises an illegal state exception. 
     * 
     * @param requestAttempted if true the builder must already have sent its request, 
	 * otherwise it must still be in its initial state.
     * @return the keys generated
     * @throws KrbException
     */
    public EncryptionKey[] getKeys(boolean requestAttempted) throws KrbException {

        checkState(requestAttempted ? BuilderState.REQ_OK : BuilderState.INIT, messages[7]);

        if (password == null) {
        	I18NException.throwIllegalStateException(messages[8]);
        	return null;
        }

        int[] etypes = EType.getDefaults(messages[9]);
        EncryptionKey[] keys = new EncryptionKey[etypes.length];
        String salt = null;

        try {

        	for (int i = 0; i < etypes.length; i++) {
        		PAData.SaltAndParams snp = PAData.getSaltAndParams(etypes[i], preAuthData);
        		if (snp == null) continue;
        		if (etypes[i] != 23 && snp.salt != null) { // etype 23 (RC4-HMAC) carries no salt
        			salt = snp.salt;
        		}
        		keys[i] = EncryptionKey.acquireSecretKey(
        				principal,
        				password,
        				etypes[i],
        				snp);
        	}
        
        	if (salt == null) {
        		salt = principal.getSalt();
        	}

        	// fill in the keys for etypes which had no salt information
        	for (int i = 0; i < etypes.length; i++) {
        		if (keys[i] != null) continue;
        		keys[i] = EncryptionKey.acquireSecretKey(
        				password,
        				salt,
        				etypes[i],
        				null);
        	}
        	
        } catch (IOException ioe) {
            KrbException ke = new KrbException(909);
            ke.initCause(ioe);
            throw ke;
        }
        return keys;
    }

	/** 
	 * Sets the options to use in this message
	 */
    public void setOptions(KDCOptions options) {
		checkState(BuilderState.INIT, messages[0]);
        this.options = options;
    }

	/** 
	 * Sets the target service principal of this message
	 */
    public void setTarget(PrincipalName serviceName) {
		checkState(BuilderState.INIT, messages[2]);
        target = serviceName;
    }

	/** 
	 * Sets the IP address to use in this message. 
	 */
    public void setAddresses(HostAddresses addresses) {
		checkState(BuilderState.INIT, messages[10]);
        this.addresses = addresses;
    }

    
    private KrbAsReq buildRequest(final EncryptionKey key) throws KrbException, IOException {
        int[] requestETypes;
        if (password != null) {
        	requestETypes = EType.getDefaults(messages[4]);
        } else {
        	EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, principal);
        	requestETypes = EType.getDefaults(messages[5], keys);
        	for (EncryptionKey k : keys) {
        		k.destroy();
        	}
        }
		return new KrbAsReq(key, options, principal, target, startTime, endTime, renewTill,
			    		requestETypes, addresses);
    }
    
    private KrbAsReqBuilder processReply() throws KrbException, Asn1Exception, IOException {
    		if (keyTab != null) {
    			reply.decrypt(keyTab, request, principal);
    		} else {
    			reply.decrypt(password, request, principal);
    		}
    		if (reply.getPA() == null) {
    			return this;
    		}
        	if (preAuthData == null || preAuthData.length == 0) {
        		preAuthData = reply.getPA();
        	} else {
	    		int replyLen = reply.getPA().length;
	    		if (replyLen > 0) {
	    			int ownLen = preAuthData.length;
	    			preAuthData = Arrays.copyOf(preAuthData, ownLen + replyLen);
	    			System.arraycopy(reply.getPA(), 0, preAuthData, ownLen, replyLen);
	    		}
        	}
        	return this;
    }
    
    private KrbAsReqBuilder sendRequest() throws KrbException, IOException {

    	boolean repeat = false;
    	KdcComm comm = new KdcComm(principal.getRealmAsString());
    	EncryptionKey key = null;
        for (;;) {

        	try {
        		request = buildRequest(key);
        		byte[] asReply = comm.send(request.encode());
        		reply = new KrbAsRep(asReply);
        		break;
        	} catch (KrbException ke) {
        		// 24 = KDC_ERR_PREAUTH_FAILED, 25 = KDC_ERR_PREAUTH_REQUIRED:
        		// retry once using the etype preferred by the KDC
        		if (!repeat && 
    	    		(ke.returnCode() == 24  ||
    	    		 ke.returnCode() == 25)) {

        			debug.out(Krb5Debug.AS, messages[12]);
        			repeat = true;
        			KRBError krbError = ke.getError();
        			int preferredEType = PAData.getPreferredEType(krbError.getPA(),
        					EType.getDefaults(messages[11])[0]
        					);
        		
        			if (password == null) {
                    	EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, principal);
                    	key = EncryptionKey.findKey(preferredEType, keys);
                    	if (key != null) key = (EncryptionKey)key.clone();
                        for (EncryptionKey k : keys) {
                        	k.destroy();
                        }
        			} else {
        				key = EncryptionKey.acquireSecretKey(principal, password, preferredEType,
        						PAData.getSaltAndParams(preferredEType, krbError.getPA()));
        			}
                
        			preAuthData = krbError.getPA();

        		} else {
        			throw ke;
        		}
        	}
		}
        return this;
    }
    
    /**
     * Verify that the current status is as expected, then contact the KDC to get
     * the tickets and process the reply.
     * @throws KrbException if anything went wrong
     * @throws Asn1Exception
     * @throws IOException
     */
    public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException {
    	checkState(BuilderState.INIT, messages[3]);
    	state = BuilderState.REQ_OK;
        return sendRequest().processReply();
    }
    
    /**
     * Assuming that the request has been properly processed, xtract the credentials 
     * from the KDC's reply.
     * 
     * @return the credentials which were generated
     */
    public Credentials getCreds() throws Exception {
    	checkState(BuilderState.REQ_OK, messages[6]);
        return reply.getCreds();
    }
    
    /**
     * Assuming that the request has been properly processed, xtract the credentials 
     * from the KDC's reply.
     * 
     * @return the credentials which were generated
     */
    public Credential getCCreds() {
    	checkState(BuilderState.REQ_OK, messages[13]);
        return reply.getCCreds();
    }
    
    /**
     * Marks this builder as destroyed.
     */
    public void destroy() {
    	state = BuilderState.DESTROYED;
    }
    
	/**
	 * Check the current state of the builder is as expected, otherwise 
	 * throw an IllegalStateException
	 * @param required the state which is expected
	 * @param taskName the task which is being attempted
	 */
	private void checkState(BuilderState required, String taskName) {
		if (state != required) { 
			throwStateException(taskName, required);
		}
	}
    
	/**
	 * Throw an IllegalStateException when the current state is not as expected
	 * @param taskName the task which is being attempted
	 * @param required the state which is expected
	 */
	private void throwStateException(String taskName, BuilderState required) {
		I18NException.throwIllegalStateException(taskName, new String[] {required + messages[1]});
	}
}
