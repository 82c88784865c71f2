package com.ralnoro.util.transforms;

import com.ralnoro.MissingValues;

/**
 * Writes a missing value as its notation.
 */
public class MissingValuesToStringTransform {
	public static final MissingValuesToStringTransform defaultInstance = new MissingValuesToStringTransform();

	/**
	 * @return the notation of a MissingValues; any other value as it is.
	 */
	public Object transform(Object value) {
		return value instanceof MissingValues ? value.toString() : value;
	}
}
