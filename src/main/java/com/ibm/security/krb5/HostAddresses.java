package com.ibm.security.krb5;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A list of host addresses (RFC 4120 HostAddresses).
 */
public class HostAddresses {

	public static HostAddresses getLocalAddresses() throws KrbException, IOException {
		throw new UnsupportedOperationException();
	}

	public HostAddresses(DerValue encoding) throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		throw new UnsupportedOperationException();
	}
}
