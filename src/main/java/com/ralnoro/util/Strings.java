package com.ralnoro.util;

public class Strings {
	/**
	 * Replaces each occurrence of a character of chars with the string at the same index of
	 * replacements.
	 *
	 * @return the replaced text; null stays null.
	 */
	public static String replace(String text, char[] chars, String[] replacements) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int index = chars.length - 1;
			while (index >= 0 && chars[index] != c) {
				index--;
			}
			if (index >= 0) {
				result.append(replacements[index]);
			}
			else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
