/*
 * Builds a KRB-ERROR whose e-data is a METHOD-DATA holding one padata entry of type 19, encodes it
 * and decodes it again. It then checks the PAData helpers that choose the etype, salt and
 * parameters for pre-authentication.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class KRBErrorTest {

	/** The METHOD-DATA in a KRB-ERROR's e-data: its ETYPE-INFO2 gives the etype, salt and s2kparams. */
	@Test
	void methodDataGivesEtypeSaltAndParams() throws Exception {
		// ETYPE-INFO2 { { etype 18, salt "R", s2kparams 00001000 } }, written by hand
		byte[] info2 = HexFormat.of().parseHex("30143012a003020112a1031b0152a206040400001000");
		DerOutputStream methodData = new DerOutputStream();
		methodData.write(DerValue.tag_Sequence, new PAData(19, info2).asn1Encode());
		KRBError sent = new KRBError(new PrincipalName("a/b@R"), PrincipalName.tgsService("R", "R"),
				new KerberosTime(1700000000000L), 123, 25, "text", methodData.toByteArray());

		// Reading from the encoding shows the e-data survives a round trip, not just the object
		// built above.
		PAData[] pa = new KRBError(sent.asn1Encode()).getPA();
		// The KDC offers 18, so it wins over the caller's default of 17.
		assertEquals(18, PAData.getPreferredEType(pa, 17));
		assertEquals("R", PAData.getSaltAndParams(18, pa).salt);
		assertArrayEquals(new byte[] { 0, 0, 0x10, 0 }, PAData.getSaltAndParams(18, pa).params);
		assertNull(PAData.getSaltAndParams(17, pa));
		// With no padata the default etype is returned unchanged.
		assertEquals(17, PAData.getPreferredEType(null, 17));
	}
}
