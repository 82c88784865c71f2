package com.ralnoro.entities.persist;

import com.ralnoro.util.Strings;

/**
 * Version numbers of the persisted XML and the escaping of its special characters.
 */
public class PersistenceUtil {
	public static final String version_9_1 = "9.1";
	public static final String version_9_1_SP2 = "9.1 SP2";

	private static char[] xmlSpecial = { '&', '\"', '<', '>', '\'' };
	private static String[] xmlReplacements = { "&amp;", "&quot;", "&lt;", "&gt;", "&apos;" };

	public static String getLatestVersionNumber() {
		return version_9_1_SP2;
	}

	public static boolean isValidVersionNumber(String version) {
		return version_9_1.equals(version) || version_9_1_SP2.equals(version);
	}

	/**
	 * @return the text with &amp; &quot; &lt; &gt; and &apos; escaped; null stays null.
	 */
	public static String replaceStringsWithSpecialChars(String text) {
		return Strings.replace(text, xmlSpecial, xmlReplacements);
	}
}
