package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x504 credential cache file.
 */
public class CcacheHeader {
}
