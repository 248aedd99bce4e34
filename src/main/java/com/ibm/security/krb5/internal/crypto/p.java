package com.ibm.security.krb5.internal.crypto;

/**
 * Decrypts sealed GSS-API token bodies (the same as Decryptor).
 */
public class p extends Decryptor {
}
