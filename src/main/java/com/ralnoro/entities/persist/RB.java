package com.ralnoro.entities.persist;

import java.util.ResourceBundle;

/**
 * The messages of this package, read from messages.properties beside it.
 */
public class RB {
	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.ralnoro.entities.persist.messages");

	public static String getStringResource(String key) {
		return bundle.getString(key);
	}

	public static String getStringResource(String prefix, String key) {
		return getStringResource(prefix + key);
	}
}
