package com.ibm.security.krb5.internal;

/**
 * The options of an AP-REQ (RFC 4120 APOptions), a 32-bit flag set.
 */
public class APOptions {
}
