/*
 * Builds an exception message from a key through the exception instance of PropertyResource and
 * throws it, so each public method ends abruptly and never returns normally. The overloads without
 * args pass null, which makes message() take the key's plain text instead of formatting it.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * Helpers that throw an exception whose message comes from
 * PropertyResource.getExceptionInstance(), formatted with the arguments
 * when any are given. Each method throws the type its name says.
 */
public class I18NException {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private I18NException() {
	}

	public static void throwException(String key, Object[] args) throws Exception {
		throw new Exception(message(key, args));
	}

	public static void throwGSSException(int major, int minor, String key)
			throws GSSException {
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key,
			Object[] args) throws GSSException {
		throw new GSSException(major, minor, message(key, args));
	}

	public static void throwIOException(String key) throws IOException {
		throwIOException(key, null);
	}

	public static void throwIOException(String key, Object[] args) throws IOException {
		throw new IOException(message(key, args));
	}

	public static void throwIllegalArgumentException(String key) {
		throwIllegalArgumentException(key, null);
	}

	public static void throwIllegalArgumentException(String key, Object[] args) {
		throw new IllegalArgumentException(message(key, args));
	}

	public static void throwIllegalStateException(String key) {
		throwIllegalStateException(key, null);
	}

	public static void throwIllegalStateException(String key, Object[] args) {
		throw new IllegalStateException(message(key, args));
	}

	public static void throwUnsupportedOperationException(String key) {
		throw new UnsupportedOperationException(message(key, null));
	}

	/**
	 * A null args selects getString; otherwise the key is a MessageFormat pattern, e.g. key "Bad
	 * {0}" with args {"x"} gives "Bad x", while without args it stays "Bad {0}".
	 */
	private static String message(String key, Object[] args) {
		PropertyResource res = PropertyResource.getExceptionInstance();
		return args == null ? res.getString(key) : res.getFormattedString(key, args);
	}
}
