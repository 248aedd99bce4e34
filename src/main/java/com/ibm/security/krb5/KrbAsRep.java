/*
 * Parses a KDC reply to an AS request, decrypts its encrypted part with a keytab key or a
 * password-derived key, checks the nonce against the request and builds the Credentials from it.
 * creds stays null until a decrypt call succeeds; getPA works right after parsing, and the
 * password path reads its salt from that PA-DATA.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * The reply of the KDC to an AS request.
 */
class KrbAsRep {

	private final ASRep rep;
	private Credentials creds;

	/** Parses an AS-REP; a KRB-ERROR reply is thrown as a KrbException carrying it. */
	KrbAsRep(byte[] reply) throws KrbException, IOException {
		DerValue v = new DerValue(reply);
		// Application tag 30 marks a KRB-ERROR, which is thrown as a KrbException carrying that
		// error's code, so a constructed object always holds an AS-REP.
		if (v.isApplication((byte) 30)) {
			KRBError krbError = new KRBError(v);
			throw new KrbException(krbError.errorCode, krbError);
		}
		rep = new ASRep(v);
	}

	/** Decrypts the reply with the keytab's key of the enc-part's etype. */
	void decrypt(KeyTab keyTab, KrbAsReq asReq, PrincipalName cname)
			throws KrbException, IOException {
		EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, cname);
		// The etype comes from the reply's enc-part, so the keytab must hold a key of that etype;
		// if there are several, findKey picks the one with the highest kvno.
		EncryptionKey key = EncryptionKey.findKey(rep.encPart.getEType(), keys);
		try {
			if (key == null) {
				throw new KrbException(400, "No key of etype " + rep.encPart.getEType() + " for " + cname, true);
			}
			decrypt(key, asReq);
		} finally {
			// Every key read from the keytab, used or not, is zeroed whether decryption succeeded
			// or threw.
			for (EncryptionKey k : keys) {
				k.destroy();
			}
		}
	}

	/** Decrypts the reply with the password's key, salted as the reply's PA-ETYPE-INFO2 says. */
	void decrypt(char[] password, KrbAsReq asReq, PrincipalName cname)
			throws KrbException, IOException {
		int etype = rep.encPart.getEType();
		// If the PA-DATA gives no salt for this etype, acquireSecretKey falls back to the
		// principal's default salt.
		EncryptionKey key = EncryptionKey.acquireSecretKey(cname, password, etype,
				PAData.getSaltAndParams(etype, rep.pAData));
		try {
			decrypt(key, asReq);
		} finally {
			// The derived key is zeroed after use, on success or failure.
			key.destroy();
		}
	}

	private void decrypt(EncryptionKey key, KrbAsReq asReq) throws KrbException, IOException {
		EncASRepPart part = new EncASRepPart(new DerValue(rep.encPart.decrypt(key, Des3EType.KD_AS_REP_ENCPART)));
		// A nonce that differs from the request's means the reply does not answer this request, so
		// no credentials are built.
		if (part.nonce != asReq.getAsReq().getNonce()) {
			throw new KrbException(41, "The reply's nonce differs from the request's", true);
		}
		// The client name and ticket come from the unencrypted reply; the server name, session
		// key, flags and times come from the decrypted part.
		creds = new Credentials(rep.ticket, rep.cname, part.sname, part.key, part.flags,
				part.authtime, part.starttime, part.endtime, part.renewTill, part.caddr);
	}

	PAData[] getPA() {
		return rep.pAData;
	}

	Credentials getCreds() {
		return creds;
	}

	Credential getCCreds() {
		return new Credential(creds);
	}
}
