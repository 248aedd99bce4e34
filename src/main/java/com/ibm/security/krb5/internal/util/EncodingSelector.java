package com.ibm.security.krb5.internal.util;

/**
 * Chooses the encoding of strings turned into key material.
 */
public class EncodingSelector {

	/** Whether the first of the two encodings is used; no setting chooses it, so always the first. */
	public static boolean usesFirstEncoding() {
		return true;
	}
}
