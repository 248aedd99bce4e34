/*
 * Decodes, builds and encodes a KRB-ERROR. Decoding dispatches on each explicit tag of the
 * [APPLICATION 30] sequence into fields, then forms the client and server names from their realms
 * after the loop. The second constructor sets only the fields a sender fills, leaving cTime and
 * cuSec null so that asn1Encode omits them. equals and hashCode cover the same fields and compare
 * eData by content.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * The KRB_ERROR message (RFC 4120 section 5.9.1).
 */
public class KRBError {

	public int errorCode;
	public String eText;
	public byte[] eData;

	private KerberosTime cTime, sTime;
	/**
	 * Boxed so that an absent cusec stays null and is left out when the error is encoded again.
	 */
	private Integer cuSec;
	private int suSec;
	private PrincipalName cname, sname;

	public KRBError(byte[] data) throws KrbException, IOException {
		this(new DerValue(data));
	}

	/** Decodes a KRB-ERROR ([APPLICATION 30]). */
	public KRBError(DerValue encoding) throws KrbException, IOException {
		if (!encoding.isApplication((byte) 30)) {
			throw new Asn1Exception(APReq.ASN1_BAD_ID);
		}
		Realm crealm = null, realm = null;
		DerValue cn = null, sn = null;
		for (DerValue f : new DerInputStream(encoding.getDataBytes()).getSequence(13)) {
			DerValue v = f.getData().getDerValue();
			switch (f.isContextSpecific() ? f.getTagNumber() : -1) {
			case 0: case 1: break;
			case 2: cTime = new KerberosTime(v); break;
			case 3: cuSec = v.getInteger(); break;
			case 4: sTime = new KerberosTime(v); break;
			case 5: suSec = v.getInteger(); break;
			// errorCode and suSec stay 0 when their tags are absent.
			case 6: errorCode = v.getInteger(); break;
			case 7: crealm = new Realm(v); break;
			case 8: cn = v; break;
			case 9: realm = new Realm(v); break;
			case 10: sn = v; break;
			case 11: eText = v.getGeneralString(); break;
			case 12: eData = v.getOctetString(); break;
			default: throw new Asn1Exception(APReq.ASN1_BAD_ID);
			}
		}
		// A name is formed only when its [8] or [10] field was present; its realm may be null.
		cname = cn == null ? null : new PrincipalName(cn, crealm);
		sname = sn == null ? null : new PrincipalName(sn, realm);
	}

	/** The METHOD-DATA (SEQUENCE OF PA-DATA) carried in e-data, or null. */
	public PAData[] getPA() {
		// Any decode failure of e-data is swallowed and reported as null, the same as having no
		// e-data.
		try {
			return eData == null ? null : PAData.parseSequence(new DerValue(eData));
		} catch (KrbException | IOException e) {
			return null;
		}
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream f = new DerOutputStream();
		// pvno 5 and msg-type 30 are fixed values, not stored fields.
		KDCReqBody.put(f, 0, integer(5));
		KDCReqBody.put(f, 1, integer(30));
		if (cTime != null) {
			KDCReqBody.put(f, 2, cTime.asn1Encode());
		}
		if (cuSec != null) {
			KDCReqBody.put(f, 3, integer(cuSec));
		}
		// sTime, suSec, errorCode and sname are always written, so sTime and sname must be
		// non-null and sname must carry a realm.
		KDCReqBody.put(f, 4, sTime.asn1Encode());
		KDCReqBody.put(f, 5, integer(suSec));
		KDCReqBody.put(f, 6, integer(errorCode));
		if (cname != null) {
			// crealm and cname are written as a pair, and cname must carry a realm.
			KDCReqBody.put(f, 7, cname.getRealm().asn1Encode());
			KDCReqBody.put(f, 8, cname.asn1Encode());
		}
		KDCReqBody.put(f, 9, sname.getRealm().asn1Encode());
		KDCReqBody.put(f, 10, sname.asn1Encode());
		if (eText != null) {
			DerOutputStream t = new DerOutputStream();
			t.putGeneralString(eText);
			KDCReqBody.put(f, 11, t.toByteArray());
		}
		if (eData != null) {
			DerOutputStream d = new DerOutputStream();
			d.putOctetString(eData);
			KDCReqBody.put(f, 12, d.toByteArray());
		}
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_Sequence, f);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30), seq);
		return out.toByteArray();
	}

	private static byte[] integer(int i) throws IOException {
		DerOutputStream out = new DerOutputStream();
		out.putInteger(i);
		return out.toByteArray();
	}

	public KRBError(PrincipalName cname, PrincipalName sname, KerberosTime sTime, int suSec,
			int errorCode, String eText, byte[] eData) {
		this.cname = cname;
		this.sname = sname;
		this.sTime = sTime;
		this.suSec = suSec;
		this.errorCode = errorCode;
		this.eText = eText;
		this.eData = eData;
	}

	public boolean equals(Object o) {
		if (!(o instanceof KRBError)) {
			return false;
		}
		KRBError k = (KRBError) o;
		// eData is compared by content, and hashCode uses Arrays.hashCode, keeping the two
		// consistent.
		return errorCode == k.errorCode && suSec == k.suSec && Objects.equals(eText, k.eText)
				&& Arrays.equals(eData, k.eData) && Objects.equals(cTime, k.cTime)
				&& Objects.equals(cuSec, k.cuSec) && Objects.equals(sTime, k.sTime)
				&& Objects.equals(cname, k.cname) && Objects.equals(sname, k.sname);
	}

	public int hashCode() {
		return Objects.hash(errorCode, suSec, eText, Arrays.hashCode(eData), cTime, cuSec, sTime, cname, sname);
	}
}
