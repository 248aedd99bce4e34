/*
 * Checks Krb5Debug in two ways. The first test switches categories on and off through one instance
 * and reads them with the static on checks. The second checks that the configuration property is
 * read once, when the class loads. Category state is static, so the first test sets OFF at its
 * start and in finally, and the second loads the class afresh for each setting.
 */
package com.ibm.security.krb5;

import static com.ibm.security.jgss.DebugTest.captured;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class Krb5DebugTest {

	@Test
	void categoriesSwitchOnAndOff() {
		Krb5Debug d = new Krb5Debug("[test]");
		d.set(Krb5Debug.OFF);
		try {
			assertFalse(Krb5Debug.on());
			// One runnable prints a string, bytes and an exception under AS, so each state is
			// checked against the same output.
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

	/**
	 * The setting is read once, as the class loads (here in a fresh class loader): any value,
	 * even an empty one, turns the KDC category on; unset, nothing is on.
	 */
	@Test
	void anySettingTurnsTheKdcCategoryOn() throws Exception {
		URL classes = Krb5Debug.class.getProtectionDomain().getCodeSource().getLocation();
		PrintStream err = System.err;
		for (String setting : new String[] { "kdc", "", null }) {
			ByteArrayOutputStream errors = new ByteArrayOutputStream();
			// With the platform class loader as parent, the test classpath is not visible to the
			// parent, so Krb5Debug loads again and runs its static setup under the current
			// property value.
			try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
				// System.err is redirected while the class loads, so the check below can show that
				// loading printed nothing.
				System.setErr(new PrintStream(errors, true));
				if (setting == null) {
					System.clearProperty(KrbConfigAction.PROPERTY);
				} else {
					System.setProperty(KrbConfigAction.PROPERTY, setting);
				}
				// The class from this loader is distinct from the test's Krb5Debug, so on, the
				// constructor and out are reached through reflection.
				Class<?> c = Class.forName(Krb5Debug.class.getName(), true, loader);
				System.setErr(err);
				assertEquals("", errors.toString());
				assertEquals(setting != null, c.getMethod("on", int.class).invoke(null, Krb5Debug.KDC));
				Object d = c.getConstructor(String.class).newInstance("id");
				Method out = c.getMethod("out", int.class, String.class);
				String printed = captured(() -> {
					try {
						out.invoke(d, Krb5Debug.KDC, "message");
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				});
				assertEquals(setting != null, printed.contains("message"), printed);
			} finally {
				System.setErr(err);
				System.clearProperty(KrbConfigAction.PROPERTY);
			}
		}
	}
}
