package com.ralnoro.entities.persist;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What a configuration XML holds: its version, enumeration, options and ranges, and the result of
 * its dynamic values query. The range maps are keyed by the constants of
 * ConfigurationXMLPersistenceUtility.
 */
public class ParsedConfigurationXMLObject {
	private String version;
	private List enumerationItems;
	private Map enumerationOptions;
	private Map selectionRange;
	private Map stringLengthRange;
	private Map integerRange;
	private Map numericRange;
	private Object dynamicValuesProvider;
	private String queryType;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @param data EnumerationItems, or plain values that become items with no labels
	 */
	public void setEnumerationData(List data) {
		enumerationItems = new ArrayList();
		for (Iterator iter = data.iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (!(obj instanceof EnumerationItem)) {
				EnumerationItem item = new EnumerationItem();
				item.setValue(obj);
				obj = item;
			}
			enumerationItems.add(obj);
		}
	}

	public boolean hasEnumeration() {
		return enumerationItems != null;
	}

	public List getEnumerationItems() {
		return enumerationItems;
	}

	public List getEnumerationValues() {
		List values = new ArrayList();
		for (Iterator iter = enumerationItems.iterator(); iter.hasNext();) {
			values.add(((EnumerationItem) iter.next()).getValue());
		}
		return values;
	}

	/**
	 * @return true where some item has a label under a locale.
	 */
	public boolean hasLocalizedLabels() {
		for (Iterator iter = enumerationItems.iterator(); iter.hasNext();) {
			Set locales = ((EnumerationItem) iter.next()).getTextLabels().keySet();
			if (locales.size() > (locales.contains(null) ? 1 : 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param locale the labels' locale; null for the labels with no locale
	 * @return true where every item has a label under the locale and no two share one.
	 */
	public boolean hasUniqueTextLabels(Locale locale) {
		Set labels = new HashSet();
		for (Iterator iter = enumerationItems.iterator(); iter.hasNext();) {
			Map textLabels = ((EnumerationItem) iter.next()).getTextLabels();
			if (!textLabels.containsKey(locale) || !labels.add(textLabels.get(locale))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return each value with its label under the locale, in item order.
	 */
	public Map getEnumerationValuesLabelsMap(Locale locale) {
		Map map = new LinkedHashMap();
		for (Iterator iter = enumerationItems.iterator(); iter.hasNext();) {
			EnumerationItem item = (EnumerationItem) iter.next();
			map.put(item.getValue(), item.getTextLabels().get(locale));
		}
		return map;
	}

	public void setEnumerationOptions(Map options) {
		enumerationOptions = options;
	}

	public boolean isEnumerationOthersAllowedSet() {
		return enumerationOptions != null && enumerationOptions.containsKey(ConfigurationXMLPersistenceUtility.ENUMERATION_OTHERS_ALLOWED);
	}

	public boolean isEnumerationOthersAllowed() {
		return Boolean.TRUE.equals(enumerationOptions.get(ConfigurationXMLPersistenceUtility.ENUMERATION_OTHERS_ALLOWED));
	}

	public Map getSelectionRange() {
		return selectionRange;
	}

	public void setSelectionRange(Map selectionRange) {
		this.selectionRange = selectionRange;
	}

	public Map getStringLengthRange() {
		return stringLengthRange;
	}

	public void setStringLengthRange(Map stringLengthRange) {
		this.stringLengthRange = stringLengthRange;
	}

	public Map getIntegerRange() {
		return integerRange;
	}

	public void setIntegerRange(Map integerRange) {
		this.integerRange = integerRange;
	}

	public boolean isIntegerRangeMinimumSet() {
		return integerRange != null && integerRange.containsKey(ConfigurationXMLPersistenceUtility.MINIMUM);
	}

	public int getIntegerRangeMinimum() {
		return ((Integer) integerRange.get(ConfigurationXMLPersistenceUtility.MINIMUM)).intValue();
	}

	public boolean isIntegerRangeMaximumSet() {
		return integerRange != null && integerRange.containsKey(ConfigurationXMLPersistenceUtility.MAXIMUM);
	}

	public int getIntegerRangeMaximum() {
		return ((Integer) integerRange.get(ConfigurationXMLPersistenceUtility.MAXIMUM)).intValue();
	}

	public boolean isIntegerRangeIncrementSet() {
		return integerRange != null && integerRange.containsKey(ConfigurationXMLPersistenceUtility.RANGE_INCREMENT);
	}

	public int getIntegerRangeIncrement() {
		return ((Integer) integerRange.get(ConfigurationXMLPersistenceUtility.RANGE_INCREMENT)).intValue();
	}

	public Map getNumericRange() {
		return numericRange;
	}

	public void setNumericRange(Map numericRange) {
		this.numericRange = numericRange;
	}

	/**
	 * @return true where the minimum is held, inclusive or exclusive.
	 */
	public boolean isNumericRangeMinimumSet() {
		return numericRange != null && (numericRange.containsKey(ConfigurationXMLPersistenceUtility.MINIMUM) || isNumericRangeMinimumExclusive());
	}

	public boolean isNumericRangeMinimumExclusive() {
		return numericRange != null && numericRange.containsKey(ConfigurationXMLPersistenceUtility.MINIMUM_EXCLUSIVE);
	}

	/**
	 * @return the minimum, Float or Double as parsed.
	 */
	public Number getNumericRangeMinimum() {
		return (Number) numericRange.get(isNumericRangeMinimumExclusive() ? ConfigurationXMLPersistenceUtility.MINIMUM_EXCLUSIVE : ConfigurationXMLPersistenceUtility.MINIMUM);
	}

	/**
	 * @return true where the maximum is held, inclusive or exclusive.
	 */
	public boolean isNumericRangeMaximumSet() {
		return numericRange != null && (numericRange.containsKey(ConfigurationXMLPersistenceUtility.MAXIMUM) || isNumericRangeMaximumExclusive());
	}

	public boolean isNumericRangeMaximumExclusive() {
		return numericRange != null && numericRange.containsKey(ConfigurationXMLPersistenceUtility.MAXIMUM_EXCLUSIVE);
	}

	/**
	 * @return the maximum, Float or Double as parsed.
	 */
	public Number getNumericRangeMaximum() {
		return (Number) numericRange.get(isNumericRangeMaximumExclusive() ? ConfigurationXMLPersistenceUtility.MAXIMUM_EXCLUSIVE : ConfigurationXMLPersistenceUtility.MAXIMUM);
	}

	public boolean isNumericRangeIncrementSet() {
		return numericRange != null && numericRange.containsKey(ConfigurationXMLPersistenceUtility.RANGE_INCREMENT);
	}

	public Number getNumericRangeIncrement() {
		return (Number) numericRange.get(ConfigurationXMLPersistenceUtility.RANGE_INCREMENT);
	}

	public Object getDynamicValuesProvider() {
		return dynamicValuesProvider;
	}

	public void setDynamicValuesProvider(Object dynamicValuesProvider) {
		this.dynamicValuesProvider = dynamicValuesProvider;
	}

	public String getQueryType() {
		return queryType;
	}

	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}
}
