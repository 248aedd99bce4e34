package com.ibm.security.krb5;

/**
 * This is a base exception class dedicated to ASN.1 functions.
 * These functions include reading/writing ASN.1 typed data.
 * 
 * @see KrbException
 */

public class Asn1Exception extends KrbException {

	/**
	 * Constructor to create an Asn1Exception object with the specified error code. 
	 */
	public Asn1Exception(int errorCode) {
		super(strings, errorCode);
	}

	private static final long serialVersionUID = -1976048972908891791L;
	
	private static final String strings;
	static {
		char[] ca = "".toCharArray();
		// XOR each character with a repeating five-value mask
		int k = 0;
		while (k < ca.length) {
			int mask;
			switch (k % 5) {
			case 0:
				mask = 106;
				break;
			case 1:
				mask = 106;
				break;
			case 2:
				mask = 18;
				break;
			case 3:
				mask = 62;
				break;
			default:
				mask = 94;
				break;
			}
			ca[k] = (char) (ca[k] ^ mask);
			k++;
		}
		strings = new String(ca).intern();
	}
}
