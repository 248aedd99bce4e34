package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x504 credential cache file: its tag, length and
 * value fields (tag 1 is the KDC time offset) as read.
 */
public class CcacheHeader {

	final byte[] fields;

	CcacheHeader(byte[] fields) {
		this.fields = fields;
	}
}
