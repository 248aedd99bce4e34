package com.ibm.security.krb5.internal;

/**
 * A Kerberos ticket (RFC 4120 Ticket).
 */
public class Ticket {
}
