package com.ibm.security.krb5;

import static com.ibm.security.jgss.DebugTest.captured;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Krb5DebugTest {

	@Test
	void categoriesSwitchOnAndOff() {
		Krb5Debug d = new Krb5Debug("[test]");
		d.set(Krb5Debug.OFF);
		try {
			assertFalse(Krb5Debug.on());
			Runnable all = () -> {
				d.out(Krb5Debug.AS, "hello");
				d.out(Krb5Debug.AS, new byte[] { 0x0a, 0x1b });
				d.out(Krb5Debug.AS, new IllegalStateException("boom"));
			};
			assertEquals("", captured(all));
			d.set(Krb5Debug.AS);
			assertTrue(Krb5Debug.on(Krb5Debug.AS) && !Krb5Debug.on(Krb5Debug.KDC));
			String out = captured(all);
			assertTrue(out.contains("[test] " + Thread.currentThread().getName() + " hello"), out);
			assertTrue(out.contains("0A 1B"), out);
			assertTrue(out.contains("boom"), out);
			d.unset(Krb5Debug.AS);
			assertEquals("", captured(all));
			// exceptions are always printed for the EXCEPTION category
			assertTrue(captured(() -> d.out(Krb5Debug.EXCEPTION, new IllegalStateException("x"))).contains("x"));
			d.set(99);
			assertFalse(Krb5Debug.on());
			d.set(Krb5Debug.ALL);
			assertTrue(Krb5Debug.on(Krb5Debug.TOOL));
			d.unset(Krb5Debug.ALL);
			assertFalse(Krb5Debug.on());
		} finally {
			d.set(Krb5Debug.OFF);
		}
	}
}
