package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * The KRB_AP_REP message (RFC 4120 section 5.5.2).
 */
public class APRep {

	private final EncryptedData encPart;

	/** Creates the reply around its encrypted part (EncAPRepPart, key usage 12). */
	public APRep(EncryptedData encPart) {
		this.encPart = encPart;
	}

	public APRep(byte[] data) throws KrbException, IOException {
		encPart = new EncryptedData(APReq.field(APReq.open(data, 15), 2));
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		return APReq.encode(15, encPart.asn1Encode());
	}
}
