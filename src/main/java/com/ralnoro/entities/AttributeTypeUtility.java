package com.ralnoro.entities;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AttributeTypeUtility {
	/**
	 * @return true where the type's values are colors.
	 */
	public static boolean isColorStringClass(AttributeTypeInterface type) {
		return type != null && "java.awt.Color".equals(type.getObjectType());
	}

	/**
	 * @return a Color as "CX" and six hex digits, a Date as day, month and year ("17DEC2026"),
	 * anything else by toString(); null stays null.
	 */
	public static String transformValueToSASFormat(Object value, AttributeTypeInterface type) {
		if (value instanceof Color) {
			Color color = (Color) value;
			return String.format("CX%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH).format((Date) value).toUpperCase(Locale.ENGLISH);
		}
		return value == null ? null : value.toString();
	}

	/**
	 * @return a Number as the Float or Double that the descriptor's type names; anything else as
	 * it is.
	 */
	public static Object transformAttributeValue(Object value, AttributeDescriptorInterface desc) {
		if (!(value instanceof Number)) {
			return value;
		}
		Number number = (Number) value;
		if ("java.lang.Float".equals(desc.getType().getObjectType())) {
			return Float.valueOf(number.floatValue());
		}
		return Double.valueOf(number.doubleValue());
	}
}
