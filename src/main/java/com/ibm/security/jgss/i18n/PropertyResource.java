package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * Messages looked up by key and formatted with java.text.MessageFormat.
 * No message table is loaded, so every key stands for itself: the key is
 * the message, or the pattern when arguments are given.
 */
public class PropertyResource implements I18NResource {

	private static final PropertyResource EXCEPTION_INSTANCE = new PropertyResource();
	private static final PropertyResource GENERAL_INSTANCE = new PropertyResource();

	private PropertyResource() {
	}

	/** Returns the resource for exception messages. */
	public static PropertyResource getExceptionInstance() {
		return EXCEPTION_INSTANCE;
	}

	/** Returns the resource for general messages. */
	public static PropertyResource getGeneralInstance() {
		return GENERAL_INSTANCE;
	}

	/**
	 * Returns the message for a key: the key itself; null for a null key.
	 */
	public String getString(String key) {
		return key;
	}

	/**
	 * Formats the message for a key with arguments. If the message is not a
	 * valid pattern, returns the key followed by the arguments.
	 */
	public String getFormattedString(String key, Object[] args) {
		String pattern = getString(key);
		if (pattern == null || args == null) {
			return pattern;
		}
		try {
			return new MessageFormat(pattern).format(args);
		} catch (IllegalArgumentException e) {
			StringBuilder sb = new StringBuilder(pattern);
			for (Object arg : args) {
				sb.append(' ').append(arg);
			}
			return sb.toString();
		}
	}
}
