/*
 * Tests a Debug object built from a BitSet of enabled categories. captured swaps System.out for an
 * in-memory stream while a Runnable runs, so each test can check what out() printed. The tests
 * turn categories on with set and off with unset, check the ALL and OFF options, and check what
 * the no-argument constructor enables.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.jupiter.api.Test;

public class DebugTest {

	/** Runs r and returns what it printed to System.out. */
	public static String captured(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on so everything printed reaches buf before it is read back.
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			// This restore sits in finally so that a throwing Runnable does not leave later output
			// going into buf.
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	void setCategoryPrintsMessageAndHexDumpUnsetPrintsNothing() {
		Debug d = new Debug(new BitSet());
		Runnable both = () -> {
			d.out(Debug.OPTS_CAT_WRAP, "hello");
			d.out(Debug.OPTS_CAT_WRAP, new byte[] { 0x0a, 0x1b, 0x41 });
		};
		assertEquals("", captured(both));
		d.set(Debug.OPTS_CAT_WRAP);
		String out = captured(both);
		// Each printed message carries the current thread's name in front of it.
		assertTrue(out.contains(Thread.currentThread().getName() + " hello"), out);
		// The byte array is dumped as uppercase hex pairs separated by spaces, so 0x0a, 0x1b, 0x41
		// print as 0A 1B 41.
		assertTrue(out.contains("0A 1B 41"), out);
		d.unset(Debug.OPTS_CAT_WRAP);
		assertEquals("", captured(both));
	}

	@Test
	void allAndOffOptions() {
		Debug d = new Debug(new BitSet());
		assertFalse(d.on());
		d.set(Debug.OPTS_ALL);
		assertTrue(d.on() && d.on(Debug.OPTS_CAT_QOP));
		// the ALL and OFF categories are never printed themselves
		assertEquals("", captured(() -> d.out(Debug.OPTS_ALL, "x")));
		d.unset(Debug.OPTS_OFF);
		assertTrue(d.on(Debug.OPTS_CAT_MIC));
		d.unset(Debug.OPTS_ALL);
		assertFalse(d.on());
		d.set(Debug.OPTS_CAT_MIC);
		d.set(Debug.OPTS_OFF);
		assertFalse(d.on(Debug.OPTS_CAT_MIC));
		// with no debug property, only the application category is on
		Debug byProperty = new Debug();
		assertTrue(byProperty.on(Debug.OPTS_CAT_APPLICATION));
		assertFalse(byProperty.on(Debug.OPTS_CAT_WRAP));
	}
}
