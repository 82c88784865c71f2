/*
 * Holds the metadata of one attribute: name, type, default, five flags, texts and icon URLs per
 * Locale, editor and customizer class names per context, supplemental properties and a
 * configuration XML string. Each setter stores its value as given, and each map getter returns the
 * live map, so changes made through it reach the descriptor.
 */
package com.ralnoro.entities;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AttributeDescriptor implements AttributeDescriptorInterface {
	private String name;
	private AttributeTypeInterface type;
	private Object defaultValue;
	/**
	 * Tells a default set to null apart from no default: setDefault raises it, and
	 * setDefaultValueHasBeenSet can raise or clear it without touching the value.
	 */
	private boolean defaultValueHasBeenSet;
	private boolean expert;
	private boolean property;
	private boolean required;
	/**
	 * modifiable and visible start true; expert, property and required start false.
	 */
	private boolean modifiable = true;
	private boolean visible = true;
	/**
	 * Insertion-ordered maps; setting a key already present replaces its value and keeps its first
	 * position.
	 */
	private Map labels = new LinkedHashMap();
	private Map descriptions = new LinkedHashMap();
	private Map smallIconURLs = new LinkedHashMap();
	private Map largeIconURLs = new LinkedHashMap();
	private Map editors = new LinkedHashMap();
	private Map customizers = new LinkedHashMap();
	private Map supplementalProperties = new LinkedHashMap();
	private String configurationXML;

	public AttributeDescriptor() {
	}

	public AttributeDescriptor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public AttributeTypeInterface getType() {
		return type;
	}

	public void setType(AttributeTypeInterface type) {
		this.type = type;
	}

	public Object getDefault() {
		return defaultValue;
	}

	/**
	 * Sets the default and marks it as set.
	 */
	public void setDefault(Object defaultValue) {
		this.defaultValue = defaultValue;
		defaultValueHasBeenSet = true;
	}

	public String getStringDefault() {
		// Formats by the value's runtime class, not by type: a Color(255, 0, 16) gives CXFF0010, a
		// Date gives day, upper-case month and year, anything else toString(), and no default
		// gives null.
		return AttributeTypeUtility.transformValueToSASFormat(defaultValue, type);
	}

	public boolean isDefaultValueHasBeenSet() {
		return defaultValueHasBeenSet;
	}

	public void setDefaultValueHasBeenSet(boolean defaultValueHasBeenSet) {
		this.defaultValueHasBeenSet = defaultValueHasBeenSet;
	}

	public boolean isExpert() {
		return expert;
	}

	public void setExpert(boolean expert) {
		this.expert = expert;
	}

	public boolean isProperty() {
		return property;
	}

	public void setProperty(boolean property) {
		this.property = property;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isModifiable() {
		return modifiable;
	}

	public void setModifiable(boolean modifiable) {
		this.modifiable = modifiable;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Map getLabels() {
		return labels;
	}

	public void setLabel(Locale locale, String label) {
		// The locale may be null, for the label with no locale.
		labels.put(locale, label);
	}

	public Map getDescriptions() {
		return descriptions;
	}

	public void setDescription(Locale locale, String description) {
		descriptions.put(locale, description);
	}

	public Map getSmallIconURLs() {
		return smallIconURLs;
	}

	public void setSmallIconURL(Locale locale, String url) {
		smallIconURLs.put(locale, url);
	}

	public Map getLargeIconURLs() {
		return largeIconURLs;
	}

	public void setLargeIconURL(Locale locale, String url) {
		largeIconURLs.put(locale, url);
	}

	public Map getAttributeEditors() {
		return editors;
	}

	public void setEditor(String context, String className) {
		editors.put(context, className);
	}

	public Map getAttributeCustomizers() {
		return customizers;
	}

	public void setCustomizer(String context, String className) {
		customizers.put(context, className);
	}

	public Map getSupplementalProperties() {
		return supplementalProperties;
	}

	public void setSupplementalProperty(String name, Object value) {
		supplementalProperties.put(name, value);
	}

	public String getConfigurationXML() {
		return configurationXML;
	}

	/**
	 * Stored as text and not checked here; the example builds it with writeConfigurationXML and
	 * reads it back with createParsedConfigurationXMLObject.
	 */
	public void setConfigurationXML(String configurationXML) {
		this.configurationXML = configurationXML;
	}
}
