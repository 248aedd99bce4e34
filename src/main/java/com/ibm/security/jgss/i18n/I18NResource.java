package com.ibm.security.jgss.i18n;

/**
 * A source of messages looked up by key.
 */
public interface I18NResource {

	/**
	 * Returns the message for a key.
	 *
	 * @param key the message key
	 * @return the message
	 */
	String getString(String key);

	/**
	 * Returns the message for a key, formatted with arguments as by
	 * java.text.MessageFormat.
	 *
	 * @param key the message key
	 * @param args the arguments
	 * @return the formatted message
	 */
	String getFormattedString(String key, Object[] args);
}
