package com.ralnoro.entities.persist;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One value of an enumeration with its labels per locale.
 */
public class EnumerationItem {
	private Object value;
	private Map textLabels = new LinkedHashMap();

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setTextLabel(Locale locale, String label) {
		textLabels.put(locale, label);
	}

	/**
	 * Sets the label with no locale.
	 */
	public void setTextLabel(String label) {
		setTextLabel(null, label);
	}

	/**
	 * @return the labels keyed by Locale; the null key holds the label with no locale.
	 */
	public Map getTextLabels() {
		return textLabels;
	}
}
