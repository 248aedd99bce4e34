package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

/**
 * The KrbAsReq class builds the initial AS-REQ message sent
 * from the client to the KDC to request an initial ticket (TGT).
 */

public class KrbAsReq {

	private ASReq asReq = null;

	/**
	 * Constructs a KrbAsReq object.
	 * @param key the key for the encrypted timestamp pre-authentication data, or null.
	 * @param options the options to be specified for this KrbAsReq.
	 * @param cname the client's principal name.
	 * @param sname the server's principal name.
	 * @param from the requested starting time field.
	 * @param till the requested end time field.
	 * @param rtime the requested renew_till time field.
	 * @param eTypes the requested encryption types.
	 * @param addresses the HostAddresses.
	 */
	public KrbAsReq(
		EncryptionKey key,
		KDCOptions options,
		PrincipalName cname,
		PrincipalName sname,
		KerberosTime from,
		KerberosTime till,
		KerberosTime rtime,
		int[] eTypes,
		HostAddresses addresses)
		throws KrbException, IOException {

		KDCOptions default_kdcopt = options;
		if (default_kdcopt == null) {
			default_kdcopt = new KDCOptions();
		}

		byte[] paEncTSEncoding;
		PAData[] paData = null;
    	
		// Reject options that are not allowed in an AS request
		if (default_kdcopt.get(2)
			|| default_kdcopt.get(4)
			|| default_kdcopt.get(28)
			|| default_kdcopt.get(30)
			|| default_kdcopt.get(31)) {
			debug.out(Krb5Debug.AS,
				strings[8]
					+ (default_kdcopt.get(2)
						? strings[1]
						: "")
					+ (default_kdcopt.get(4) ? strings[3] : "")
					+ (default_kdcopt.get(28)
						? strings[4]
						: "")
					+ (default_kdcopt.get(30) ? strings[6] : "")
					+ (default_kdcopt.get(31)
						? strings[7]
						: ""));
			throw new KrbException(101);
		}

		// Drop the start and renew times unless their options are set
		if (!default_kdcopt.get(6)) {
			from = null;
		}

		if (!default_kdcopt.get(8)) {
			rtime = null;
		}

		if (key != null) {
			debug.out(Krb5Debug.AS, strings[5]);

			paEncTSEncoding = (new PAEncTSEnc()).asn1Encode();
			
			EncryptedData paEncTS = new EncryptedData(key, paEncTSEncoding, Des3EType.KD_AS_REQ_PA_ENC_TS);

			paData = new PAData[1];
			paData[0] =
				new PAData(2, paEncTS.asn1Encode());
		}

		if (cname.getRealm() == null) {
			throw new RealmException(601, strings[0]);
		}

		debug.out(Krb5Debug.AS, strings[2]);

		HostAddresses req_addresses = addresses;
		if ((req_addresses == null)
			&& (Config.getInstance().useAddresses())) {
			req_addresses = HostAddresses.getLocalAddresses();
		}

		// Default to the ticket-granting service of the client's realm
		if (sname == null) {
			String realmString = cname.getRealmAsString();
			sname =
				PrincipalName.tgsService(realmString, realmString);
		}

		if (till == null) {
			till = new KerberosTime(0L);
		}

		KDCReqBody kdc_req_body =
			new KDCReqBody(
				default_kdcopt,
				cname,
				sname,
				from,
				till,
				rtime,
				Nonce.value(),
				eTypes,
				req_addresses,
				null,
				null);
			
		asReq = new ASReq(paData, kdc_req_body);
	}

	/**
	 * Returns the DER encoded form of this KrbAsReq object.
	 * @return the byte array of a DER encoded KrbAsReq object.
	 */
	byte[] encode() throws IOException, Asn1Exception {
		return asReq.asn1Encode();
	}

	ASReq getAsReq() {
		return asReq;
	}

	/** debug trace */
	static Krb5Debug debug;

	private static final String[] strings;
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		String[] s = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] ca = encoded[n].toCharArray();
			// XOR each character with a repeating five-value mask
			int k = 0;
			while (k < ca.length) {
				int mask;
				switch (k % 5) {
				case 0:
					mask = 40;
					break;
				case 1:
					mask = 26;
					break;
				case 2:
					mask = 58;
					break;
				case 3:
					mask = 98;
					break;
				default:
					mask = 48;
					break;
				}
				ca[k] = (char) (ca[k] ^ mask);
				k++;
			}
			s[n] = new String(ca).intern();
		}
		strings = s;
		debug = new Krb5Debug(strings[10] + 
					Thread.currentThread().getName() + strings[9]);
	}
}
