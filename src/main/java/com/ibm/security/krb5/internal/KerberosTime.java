package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

/**
 * A Kerberos time (RFC 4120 KerberosTime) with microseconds.
 */
public class KerberosTime {

	/** milliseconds since the epoch */
	private final long time;
	/** the microseconds within the millisecond, 0..999 */
	private final int usec;

	public KerberosTime(long time) {
		this(time, 0);
	}

	private KerberosTime(long time, int usec) {
		this.time = time;
		this.usec = usec;
	}

	public static KerberosTime now() {
		Instant i = Instant.now();
		return new KerberosTime(i.toEpochMilli(), (i.getNano() / 1000) % 1000);
	}

	public long getTime() {
		return time;
	}

	/** The microseconds within the second, 0..999999. */
	public int getMicroSeconds() {
		return (int) Math.floorMod(time, 1000L) * 1000 + usec;
	}

	/** Decodes a GeneralizedTime. */
	public KerberosTime(DerValue encoding) throws Asn1Exception, IOException {
		this(encoding.getGeneralizedTime().getTime());
	}

	/** The GeneralizedTime YYYYMMDDHHMMSSZ (whole seconds). */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream out = new DerOutputStream();
		out.putGeneralizedTime(new Date(time));
		return out.toByteArray();
	}

	public boolean equals(Object o) {
		return o instanceof KerberosTime && ((KerberosTime) o).time == time
				&& ((KerberosTime) o).usec == usec;
	}

	public int hashCode() {
		return Long.hashCode(time) * 31 + usec;
	}
}
