package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Pre-authentication data (RFC 4120 PA-DATA).
 */
public class PAData {

	/**
	 * The salt and string-to-key parameters given for an etype.
	 */
	public static class SaltAndParams {
		public final String salt;
		public final byte[] params;

		public SaltAndParams(String salt, byte[] params) {
			this.salt = salt;
			this.params = params;
		}
	}

	private final int type;
	private final byte[] value;

	public PAData(int type, byte[] value) {
		this.type = type;
		this.value = value;
	}

	/** Decodes PA-DATA ::= SEQUENCE { padata-type [1] Int32, padata-value [2] OCTET STRING }. */
	public PAData(DerValue encoding) throws Asn1Exception, IOException {
		DerValue[] f = new DerInputStream(encoding.toByteArray()).getSequence(2);
		if (f.length != 2 || !f[0].isContextSpecific((byte) 1) || !f[1].isContextSpecific((byte) 2)) {
			throw new Asn1Exception(APReq.ASN1_BAD_ID);
		}
		type = f[0].getData().getInteger();
		value = f[1].getData().getOctetString();
	}

	/** Decodes a SEQUENCE OF PA-DATA (METHOD-DATA). */
	public static PAData[] parseSequence(DerValue encoding) throws Asn1Exception, IOException {
		DerValue[] seq = new DerInputStream(encoding.toByteArray()).getSequence(2);
		PAData[] pas = new PAData[seq.length];
		for (int i = 0; i < seq.length; i++) {
			pas[i] = new PAData(seq[i]);
		}
		return pas;
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream t = new DerOutputStream();
		t.putInteger(type);
		DerOutputStream v = new DerOutputStream();
		v.putOctetString(value);
		DerOutputStream f = new DerOutputStream();
		f.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), t);
		f.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), v);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, f);
		return out.toByteArray();
	}

	/** The first etype of PA-ETYPE-INFO2 (else PA-ETYPE-INFO), else the default. */
	public static int getPreferredEType(PAData[] pas, int defaultEType) throws KrbException, IOException {
		DerValue[] entries = entries(pas);
		return entries == null || entries.length == 0 ? defaultEType : etype(entries[0]);
	}

	/** The salt and s2kparams of PA-ETYPE-INFO2 (else PA-ETYPE-INFO) for an etype, or null when none is given. */
	public static SaltAndParams getSaltAndParams(int eType, PAData[] pas) throws KrbException, IOException {
		DerValue[] entries = entries(pas);
		if (entries == null) {
			return null;
		}
		for (DerValue e : entries) {
			if (etype(e) != eType) {
				continue;
			}
			String salt = null;
			byte[] params = null;
			for (DerValue f : new DerInputStream(e.toByteArray()).getSequence(3)) {
				if (f.isContextSpecific((byte) 1)) {
					DerValue s = f.getData().getDerValue();
					// ETYPE-INFO2 has a KerberosString, ETYPE-INFO an OCTET STRING
					salt = s.getTag() == DerValue.tag_OctetString
							? new String(s.getOctetString(), StandardCharsets.UTF_8) : s.getGeneralString();
				} else if (f.isContextSpecific((byte) 2)) {
					params = f.getData().getOctetString();
				}
			}
			return new SaltAndParams(salt, params);
		}
		return null;
	}

	/** The entries of PA-ETYPE-INFO2 (19), else of PA-ETYPE-INFO (11), else null. */
	private static DerValue[] entries(PAData[] pas) throws IOException {
		if (pas == null) {
			return null;
		}
		for (int t : new int[] { 19, 11 }) {
			for (PAData pa : pas) {
				if (pa.type == t) {
					return new DerInputStream(pa.value).getSequence(2);
				}
			}
		}
		return null;
	}

	/** The etype [0] of an ETYPE-INFO(2)-ENTRY. */
	private static int etype(DerValue entry) throws KrbException, IOException {
		DerValue f = new DerInputStream(entry.toByteArray()).getSequence(3)[0];
		if (!f.isContextSpecific((byte) 0)) {
			throw new Asn1Exception(APReq.ASN1_BAD_ID);
		}
		return f.getData().getInteger();
	}
}
