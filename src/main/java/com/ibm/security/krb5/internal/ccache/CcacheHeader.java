package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x504 credential cache file; the reader skips its
 * fields (tag 1 is the KDC time offset).
 */
public class CcacheHeader {
}
