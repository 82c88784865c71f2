package com.ralnoro.util.transforms;

import com.ralnoro.MissingValues;

/**
 * Reads a number or a missing value from its text.
 */
public class StringToMissingValuesTransform {
	public static final StringToMissingValuesTransform defaultInstance = new StringToMissingValuesTransform();

	/**
	 * @return the MissingValues of a missing-value notation, else the Double the text holds; null
	 * stays null.
	 */
	public Object transform(Object value) {
		if (value == null) {
			return null;
		}
		String text = value.toString();
		if (text.matches("\\.[A-Z_]?")) {
			return new MissingValues(text);
		}
		return Double.valueOf(text);
	}
}
