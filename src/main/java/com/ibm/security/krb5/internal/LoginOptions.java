package com.ibm.security.krb5.internal;

/**
 * The ticket options a login asks for.
 */
public class LoginOptions {
}
