package com.ralnoro.entities;

import java.util.Locale;
import java.util.Map;

/**
 * Describes one attribute of an entity. The maps of texts are keyed by Locale; the null key holds
 * the text with no locale.
 */
public interface AttributeDescriptorInterface {
	String getName();

	AttributeTypeInterface getType();

	Object getDefault();

	/**
	 * @return the default in AttributeTypeUtility.transformValueToSASFormat's form, null for none.
	 */
	String getStringDefault();

	boolean isDefaultValueHasBeenSet();

	boolean isExpert();

	boolean isProperty();

	boolean isRequired();

	boolean isModifiable();

	boolean isVisible();

	Map getLabels();

	Map getDescriptions();

	Map getSmallIconURLs();

	Map getLargeIconURLs();

	void setLabel(Locale locale, String label);

	void setDescription(Locale locale, String description);

	void setSmallIconURL(Locale locale, String url);

	void setLargeIconURL(Locale locale, String url);

	String getConfigurationXML();

	/**
	 * @return editor class names keyed by context.
	 */
	Map getAttributeEditors();

	/**
	 * @return customizer class names keyed by context.
	 */
	Map getAttributeCustomizers();

	Map getSupplementalProperties();
}
