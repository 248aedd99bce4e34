/*
 * Checks that KrbException maps known codes to their message names and leaves other codes without
 * one. It also checks that equals and hashCode depend on both the code and the attached KRBError,
 * with the error compared by content rather than identity.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;

import org.junit.jupiter.api.Test;

class KrbExceptionTest {

	@Test
	void knownCodesHaveMessagesUnknownOnesNone() {
		KrbException e = new KrbException(25);
		assertEquals(25, e.returnCode());
		assertEquals("KDC_ERR_PREAUTH_REQUIRED", e.getMessage());
		assertEquals(e.getMessage(), e.returnCodeMessage());
		assertEquals("KRB_AP_ERR_BAD_INTEGRITY", KrbException.errorMessage(31));
		// Codes 30, 101 and -1 have no entry, so errorMessage and getMessage give null.
		assertNull(KrbException.errorMessage(30));
		assertNull(KrbException.errorMessage(101));
		assertNull(new KrbException(-1).getMessage());
	}

	@Test
	void theKrbErrorIsReturnedAndCompared() throws Exception {
		KRBError error = new KRBError(null, PrincipalName.tgsService("R", "R"), new KerberosTime(1700000000000L), 0, 24, "text", null);
		KrbException e = new KrbException(24, error);
		assertSame(error, e.getError());
		// Built from the decoded encoding, so it is a different KRBError object with the same
		// content.
		KrbException same = new KrbException(24, new KRBError(error.asn1Encode()));
		assertEquals(e, same);
		assertEquals(e.hashCode(), same.hashCode());
		// An exception with an error and one without are unequal in both directions, even with the
		// same code.
		assertNotEquals(e, new KrbException(24));
		assertNotEquals(new KrbException(24), e);
		assertNotEquals(e, new KrbException(25, error));
		assertEquals(new KrbException(24), new KrbException(24));
	}
}
