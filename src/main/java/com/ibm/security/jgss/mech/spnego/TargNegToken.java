/*
 * Holds a SPNEGO target negotiation token. It can be built from its four optional fields or
 * decoded from a DER stream, and it can be encoded back to DER. encode writes each non-null field
 * as an explicit context-tagged element, [0] through [3], inside one SEQUENCE. When MS interop is
 * on, decode drops an incoming MIC, and encode sends the responseToken in the MIC slot if no MIC
 * is set. The static initializer sets up the shared message table, debug tracer and hex dumper
 * before any instance exists.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken {
	// Possible negotiation states for negState.
	public static final int ACCEPT_COMPLETED = 0;
	public static final int ACCEPT_INCOMPLETE = 1;
	public static final int REJECT = 2;

	/**
	 * A null value means the field is absent, so encode omits element [0] and toString skips it.
	 */
	private Integer negState;

	private static Debug debug;
	/**
	 * This is read once per instance at construction, and it gates the MIC dump in decode and the
	 * interop trace in encode.
	 */
	private boolean debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);
	private static HexDumpEncoder hexDumper;

	// [1] OID
	private Oid supportedMech;
	// [2] OCTET STRING
	private byte[] responseToken;

	// [3] OCTET STRING
	private byte[] mechListMIC;

	public TargNegToken(Integer negState, Oid supportedMech,
			byte[] responseToken, byte[] mechListMIC) {
		this.negState = negState;
		this.supportedMech = supportedMech;
		// Keep private copies of the token arrays.
		this.responseToken = responseToken == null ? null
				: responseToken.clone();
		this.mechListMIC = mechListMIC == null ? null
				: mechListMIC.clone();
	}

	public TargNegToken(DerInputStream targValues) throws IOException,
			GSSException {
		decode(targValues);
	}

	private void decode(DerInputStream targValues) throws IOException,
			GSSException {
		// TargStateToken ::= SEQUENCE {
		// negState [0] SpNegoNegState OPTIONAL,
		// supportedMech [1] OID OPTIONAL,
		// responseToken [2] OCTET STRING OPTIONAL,
		// mechListMIC [3] OCTET STRING OPTIONAL
		// }
		//
		// SpNegoNegState ::= ENUMERATED {
		// accept-completed (0),
		// accept-incomplete (1),
		// reject (2)
		// }
		int tag;
		DerValue[] values = targValues.getSequence(3);
		// An empty sequence returns with every field still null.
		if (values.length <= 0) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			// The low five bits of the identifier octet hold the tag number; for example, a
			// constructed context tag 0xA2 masked with 0x1F gives 2, which selects responseToken.
			tag = values[i].getTag() & 0x1F;
				switch (tag) {
				case 0:
					// getData() opens the explicit wrapper, so the inner ENUMERATED is read from
					// its contents.
					negState = new Integer(values[i].getData()
							.getEnumerated().intValue());
					break;
				case 1:
					supportedMech = new Oid(values[i].getData()
							.getOID().toString());
					break;
				case 2:
					responseToken = values[i].getData()
							.getOctetString();
					break;
				case 3:
					// Skipping with continue leaves mechListMIC null, so getMechListMIC returns
					// null for this token.
					if (GSSUtil.useMSInterop()) {
						// The MIC is ignored in MS interop mode
						continue;
					} else {
						mechListMIC = values[i].getData()
								.getOctetString();

						if (debugEnabled) {
							debug.out(Debug.OPTS_CAT_CONTEXT, strings[1]
									+ hexDump(mechListMIC));
						}
					}
					break;
				default:
					// Any tag above 3 stops decoding; for example, 0xA4 masks to 4 and throws.
					throw new IOException(strings[0]);
				}
		}
	}

	public byte[] encode() throws IOException {
		ArrayList values = new ArrayList();

		// Set negState field
		if (negState != null) {
			DerOutputStream derOut = new DerOutputStream();
			// The Integer goes through its decimal string, so a state of 1 is written as
			// ENUMERATED 1.
			derOut.putEnumerated(new BigInteger(negState.toString()));
			// Passing true makes a constructed context tag, so the ENUMERATED is wrapped
			// explicitly, as decode expects.
			DerValue negStateVal = new DerValue(
					DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0),
					derOut.toByteArray());
			values.add(negStateVal);
		}

		// Set supportedMech field
		if (supportedMech != null) {
			DerOutputStream derOut = new DerOutputStream();
			derOut.putOID(new ObjectIdentifier(supportedMech.toString()));
			DerValue supportedMechVal = new DerValue(
					DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1),
					derOut.toByteArray());
			values.add(supportedMechVal);
		}

		// Set responseToken field
		if (responseToken != null) {
			DerOutputStream derOut = new DerOutputStream();
			derOut.putOctetString(responseToken);
			DerValue responseTokenVal = new DerValue(
					DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2),
					derOut.toByteArray());
			values.add(responseTokenVal);
		}

		// Set mechListMIC field
		if (mechListMIC != null) {
			DerOutputStream derOut = new DerOutputStream();
			derOut.putOctetString(mechListMIC);
			DerValue mechListMICVal = new DerValue(
					DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3),
					derOut.toByteArray());
			values.add(mechListMICVal);
		} else if (GSSUtil.useMSInterop() && responseToken != null) {
			// In MS interop mode the responseToken is sent as the MIC
			if (debugEnabled) {
				debug.out(Debug.OPTS_CAT_CONTEXT, strings[8]);
			}
			// This runs only when no MIC was given and a responseToken exists, and it puts the
			// same responseToken bytes under tag [3].
			DerOutputStream derOut = new DerOutputStream();
			derOut.putOctetString(responseToken);
			DerValue mechListMICVal = new DerValue(
					DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3),
					derOut.toByteArray());
			values.add(mechListMICVal);
		}

		// Encapsulate with SEQUENCE
		DerValue[] contents = new DerValue[values.size()];
		values.toArray(contents);
		DerOutputStream seq = new DerOutputStream();
		seq.putSequence(contents);

		return seq.toByteArray();
	}

	// Returns the negState.
	public Integer getNegState() {
		return negState;
	}

	// Returns the supportedMech.
	public Oid getSupportedMech() {
		return supportedMech;
	}

	// Returns the responseToken.
	public byte[] getResponseToken() {
		// This returns the stored array itself, so changes made by a caller alter the token's
		// content.
		return responseToken;
	}

	// Returns the mechListMIC token.
	public byte[] getMechListMIC() {
		return mechListMIC;
	}

	@Override
	public String toString() {
		StringBuffer retVal = new StringBuffer();
		retVal.append(strings[3]);

		// Null fields are left out, so only the fields that are present appear between the opening
		// and closing text.
		if (negState != null) {
			retVal.append(strings[4] + negState.toString());
		}
		if (supportedMech != null) {
			retVal.append(strings[2] + supportedMech.toString());
		}
		if (responseToken != null) {
			retVal.append(strings[5] + hexDump(responseToken));
		}
		if (mechListMIC != null) {
			retVal.append(strings[7] + hexDump(mechListMIC));
		}
		retVal.append(strings[6]);

		return retVal.toString();
	}

	private String hexDump(byte[] bytes) {
		// The single static encoder is shared by every instance.
		return hexDumper.encode(bytes).toString();
	}

	private static final String[] strings;
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		String[] s = new String[encoded.length];
		// Each entry is decoded independently, character by character.
		for (int n = 0; n < encoded.length; n++) {
			char[] ca = encoded[n].toCharArray();
			// XOR each character with a repeating five-value mask
			int k = 0;
			while (k < ca.length) {
				int mask;
				// The mask depends on the position mod 5; for example, index 7 gives 7 % 5 = 2 and
				// mask 58, and index 5 wraps back to 43.
				switch (k % 5) {
				case 0:
					mask = 43;
					break;
				case 1:
					mask = 35;
					break;
				case 2:
					mask = 58;
					break;
				case 3:
					mask = 45;
					break;
				default:
					mask = 72;
					break;
				}
				ca[k] = (char) (ca[k] ^ mask);
				k++;
			}
			s[n] = new String(ca).intern();
		}
		strings = s;
		// debug is assigned in this block, before any constructor runs, so the instance
		// initializer for debugEnabled can call it.
		debug = new Debug();
		hexDumper = new HexDumpEncoder();
	}
}
