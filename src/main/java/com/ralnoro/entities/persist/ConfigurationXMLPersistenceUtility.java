package com.ralnoro.entities.persist;

import com.ralnoro.entities.edit.models.providers.DynamicValuesHandlerInterface;
import com.ralnoro.entities.edit.models.providers.ProviderNotFoundProvider;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigurationXMLPersistenceUtility {
	/**
	 * All methods are static, and the enumeration options live in this one static map shared by
	 * every caller. The ParsedConfigurationXMLObject overload of writeConfigurationXML fills it,
	 * and the Map overload reads it while writing the Enumeration element.
	 */
	static HashMap enumerationOptions = new HashMap();

	private static char[] xmlSpecial = { '&', '\"', '<', '>', '\'' };

	// default values used to store special characters after escaping
	private static String xmlReplacements[] = {  "&amp;", "&quot;", "&lt;", "&gt;", "&apos;" };
	
	public static final String ENUMERATION = "Enumeration";
	public static final String ENUMERATION_OPTIONS = "EnumerationOptions";
	public static final String ENUMERATION_MINIMUM_SELECTIONS = "EnumerationMinimumSelections";
	public static final String ENUMERATION_MAXIMUM_SELECTIONS = "EnumerationMaximumSelections";
	public static final String ENUMERATION_OTHERS_ALLOWED = "isOthersAllowed";
	public static final String SELECTION_RANGE = "SelectionRange";
	public static final String INTEGER_RANGE = "IntegerRange";
	public static final String NUMERIC_RANGE = "NumericRange";
	public static final String CLASS_TYPE = "classType";
	public static final String RANGE_INCREMENT = "increment";
	public static final String MINIMUM = "min";
	public static final String MINIMUM_EXCLUSIVE = "minExclusive";
	public static final String MAXIMUM = "max";
	public static final String MAXIMUM_EXCLUSIVE = "maxExclusive";
	public static final String STRING_LENGTH_RANGE = "StringLengthRange";
	private static final String CONFIGURATION = "Configuration";
	private static final String VALUE = "Value";
	private static final String TEXT = "Text";
	public static final String DYNAMIC_VALUES = "DynamicValues";
	
	/**
	 * Writes out Configuration XML which contains option data such
	 * as enumerations or range options for a property with restricted values.
	 * For example, an enumeration is a categorized set of data which may 
	 * be an arraylist of strings (List) or a map. The structure of the returned XML 
	 * looks like:
	 * <?xml version="1.0" encoding="utf-8" ?> 
	 * <Configuration version="9.1">
	 *  <Enumeration isOthersAllowed="true">
	 *    <Value name="a">
	 *      <Text>b</Text>
	 *    </Value>
	 *    <Value name="c">
	 *      <Text>d</Text>
	 *    </Value> 
	 *  </Enumeration>
	 * </Configuration>
	 * 
	 * @param dataMap contains configuration options which are keyed by their respective header name. <br>
	 * 						<b>map key</b>    <b>valid value(s)</b><br>
	 * 						"Enumeration"		values may be of type List or Map
	 * 						"IntegerRange"	values are of type Map
	 * 						"NumericRange"	values are of type Map
	 * @return The string representing the XML formatted persisted object.
	 */	
	public static String writeConfigurationXML(Map dataMap) {
		// The version attribute is created here but only given its value after the loop, because
		// the enumeration content decides which version gets written.
		Node root = null;

		String versionNumberToWrite = PersistenceUtil.version_9_1;
		
		DOMDoc doc = new DOMDoc();
		doc.newDocument(false);

		root = doc.createElement(CONFIGURATION);
		doc.appendChild(root);

		Attr attr = doc.createAttribute("version");
		((Element)root).setAttributeNode(attr);

		Node mapNode = null;
		for (Iterator iter = dataMap.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();

			mapNode = doc.createElement(key);							
			root.appendChild(mapNode);
			
			// Only this branch reads enumerationOptions. After it runs, the reset leaves the
			// shared map empty: setEnumerationOptions clears the map and then copies from that
			// same, now empty, map.
			if (key.equals(ENUMERATION)) {
				Element enumRoot = (Element)mapNode;
				Object enumerationValues = dataMap.get(key);
				
				// isOthersAllowed is written only when the option was put into the shared map
				// beforehand, and its value must be a Boolean.
				if (enumerationOptions.size() > 0 && enumerationOptions.containsKey(ENUMERATION_OTHERS_ALLOWED)) {					
					Boolean othersAllowed = (Boolean)enumerationOptions.get(ENUMERATION_OTHERS_ALLOWED);
					Attr othersAllowedAttr = doc.createAttribute(ENUMERATION_OTHERS_ALLOWED);
					((Element)mapNode).setAttributeNode(othersAllowedAttr);
					othersAllowedAttr.setValue(othersAllowed.toString());
				}					
					
				if (enumerationValues instanceof List) {
					writeEnumerationElement(doc, (Element)mapNode, (List) dataMap.get(key));
				} else if (enumerationValues instanceof Map) {
					writeEnumerationElement(doc, (Element)mapNode, (Map) dataMap.get(key));
				} else if (enumerationValues instanceof Node){
					// A dynamic values node makes the document at least 9.1 SP2.
					writeDynamicValuesElement(doc, (Element)mapNode, (Node)dataMap.get(key));
					versionNumberToWrite = PersistenceUtil.version_9_1_SP2;
				}
				if (enumerationOptions.size() > 0 && 
						enumerationOptions.containsKey(SELECTION_RANGE)) {
					// When the version is not already the latest, the selection range decides it,
					// and the result replaces whatever this loop had chosen so far.
					if (!versionNumberToWrite.equals(PersistenceUtil.getLatestVersionNumber())) {
						versionNumberToWrite = determineVersionNumberFromSelectionRangeSetting();
					}
					// This appends a SelectionRange child holding min/max attributes from the
					// shared options.
					writeSelectionRangeElement(doc, (Element)mapNode);
				}

				// reset enumeration options
				setEnumerationOptions(enumerationOptions);
			}
			else if (key.equals(INTEGER_RANGE)) {
				// Integer and string length ranges are written the same way, so their values must
				// be Integers and their keys must be accepted by isValidKeyWord.
				writeIntegerRangeElement(doc, (Element)mapNode, (Map) dataMap.get(key));
			}
			else if (key.equals(NUMERIC_RANGE)) {
				writeNumericRangeElement(doc, (Element)mapNode, (Map) dataMap.get(key));
			}
			else if (key.equals(STRING_LENGTH_RANGE)) {
				writeIntegerRangeElement(doc, (Element)mapNode, (Map) dataMap.get(key));
			}
		}
		
		// Any key in dataMap other than the four handled ones still produces an empty element of
		// that name.
		attr.setValue(versionNumberToWrite);
		
		StringWriter sw = new StringWriter();
		doc.writeDocument(sw, true);
		
		return sw.toString();
	}

	/**
	 * Writes out Configuration XML which contains option data such
	 * as enumerations or range options for a property with restricted values.
	 * For example, an enumeration is a categorized set of data. The structure of 
	 * the returned XML looks like:
	 * <?xml version="1.0" encoding="utf-8" ?> 
	 * <Configuration version="9.1">
	 *  <Enumeration isOthersAllowed="true">
	 *    <Value name="AUTO">
	 *      <Text>Automotive</Text>
	 *    </Value>
	 *    <Value name="BH">
	 *      <Text>Behavioral</Text>
	 *    </Value> 
	 *    <Value name="STP">
	 *      <Text>Spatio-Temporal</Text>
	 *    </Value> 
	 *  </Enumeration>
	 * </Configuration>
	 * 
	 * @param object parsed configuration XML object
	 * @return the configuration XML which may contain Enumeration data and/or several range
	 * 			options for a property with restricted values. 
	 */		
	public static String writeConfigurationXML(ParsedConfigurationXMLObject object) {
		
		// This builds the keyed map that the Map overload expects; the options that cannot travel
		// in it go through setEnumerationOptions.
		HashMap dataMap = new HashMap();

		if (object.hasEnumeration()) {
			// enumeration localization
			if (object.hasLocalizedLabels()) {
				// With localized labels, each enumeration value maps to its map of labels.
				// writeEnumerationElement then hands these nested maps to the locale sensitive
				// writer.
				HashMap enumItems = new HashMap();
				List items = object.getEnumerationItems();
				int size = items.size();
				for(int i = 0; i < size; i++) {
					EnumerationItem item = (EnumerationItem) items.get(i);
					enumItems.put(item.getValue(), item.getTextLabels());
				}
				
				dataMap.put(ENUMERATION, enumItems);
			}
			else {
				// Unique labels keep a value to label map. Otherwise only the list of values is
				// stored and the labels are not written.
				if (object.hasUniqueTextLabels(null)) {					
					dataMap.put(ENUMERATION, object.getEnumerationValuesLabelsMap(null));
				}
				else {
					dataMap.put(ENUMERATION, object.getEnumerationValues());
				}
			}

			HashMap enumerationOptions = null;
			if (object.isEnumerationOthersAllowedSet()) {
				boolean othersAllowed = object.isEnumerationOthersAllowed();
				enumerationOptions = new HashMap();
				enumerationOptions.put(ENUMERATION_OTHERS_ALLOWED, new Boolean(othersAllowed));
			}

			Map selectionRange = object.getSelectionRange();
			if (selectionRange != null) {
				if (enumerationOptions == null) {
					enumerationOptions = new HashMap();					
				}
				enumerationOptions.put(SELECTION_RANGE, selectionRange);
			}

			// When neither option is set, the shared options are left as they were before this
			// call.
			if (enumerationOptions != null) {
				setEnumerationOptions(enumerationOptions);
			}
			
		}
		Map stringLengthRange = object.getStringLengthRange();
		if (stringLengthRange != null) {
			HashMap range = new HashMap();
			if (stringLengthRange.containsKey(MINIMUM)) {
				range.put(MINIMUM, stringLengthRange.get(MINIMUM));
			}
			if (stringLengthRange.containsKey(MAXIMUM)) {
				range.put(MAXIMUM, stringLengthRange.get(MAXIMUM));
			}
			
			if (dataMap == null) {
				dataMap = new HashMap();
			}

			dataMap.put(STRING_LENGTH_RANGE, range);
		}
		
		// Only the parts that are set go into the range map, so an empty range still writes an
		// empty IntegerRange element.
		if (object.getIntegerRange() != null) {
			HashMap range = new HashMap();
			if (object.isIntegerRangeMinimumSet()) {
				range.put(MINIMUM, new Integer(object.getIntegerRangeMinimum()));
			}
			if (object.isIntegerRangeMaximumSet()) {
				range.put(MAXIMUM, new Integer(object.getIntegerRangeMaximum()));
			}
			if (object.isIntegerRangeIncrementSet()) {
				range.put(RANGE_INCREMENT, new Integer(object.getIntegerRangeIncrement()));
			}
			
			if (dataMap == null) {
				dataMap = new HashMap();
			}

			dataMap.put(INTEGER_RANGE, range);
		}
		
		if (object.getNumericRange() != null) {
			HashMap range = new HashMap();

			if (object.isNumericRangeMinimumSet()) {
				// The numeric bounds are stored with their own type, Float or Double. The class of
				// the first one written becomes the classType for the whole range.
				Number min = object.getNumericRangeMinimum();
				if (object.isNumericRangeMinimumExclusive()) {
					if (min instanceof Float) {
						range.put(MINIMUM_EXCLUSIVE, (Float) min);
					}
					else {
						range.put(MINIMUM_EXCLUSIVE, (Double) min);
					}
				}
				else {
					if (min instanceof Float) {
						range.put(MINIMUM, (Float) min);
					}
					else {
						range.put(MINIMUM, (Double) min);
					}
				}
			}
			if (object.isNumericRangeMaximumSet()) {
				Number max = object.getNumericRangeMaximum();
				if (object.isNumericRangeMaximumExclusive()) {
					if (max instanceof Float) {
						range.put(MAXIMUM_EXCLUSIVE, (Float) max);
					}
					else {
						range.put(MAXIMUM_EXCLUSIVE, (Double) max);
					}
				}
				else {
					if (max instanceof Float) {
						range.put(MAXIMUM, (Float) max);
					}
					else {
						range.put(MAXIMUM, (Double) max);
					}
				}
			}
			if (object.isNumericRangeIncrementSet()) {
				Number inc = object.getNumericRangeIncrement();
				if (inc instanceof Float) {
					range.put(RANGE_INCREMENT, (Float) inc);
				}
				else {
					range.put(RANGE_INCREMENT, (Double) inc);
				}					
			}
			if (dataMap == null) {
				dataMap = new HashMap();
			}

			dataMap.put(NUMERIC_RANGE, range);
		}
		
		return writeConfigurationXML(dataMap);
	}

	/**
	 * Used to store nodes specifying enumeration options in the XML used for persistence.
	 * 
	 * @param doc DOMDoc used by the controlling method.
	 * @param configuration_node Configuration node of the document.
	 * @param enumMap Map containing enumerated options with values as keys.
	 * 	     Nested maps are used for provider localized text.
	 */
	protected static void writeEnumerationElement(DOMDoc doc, Element configuration_node, Map enumMap) {
		Element node = null;
		Node valueNode = null;
		String stringValue = null;
		Attr attr = null;

		Set keySet = enumMap.keySet();

		for (Iterator iter = keySet.iterator(); iter.hasNext();) {
			Object obj = iter.next();

			// create a property name given the tag name the value refers to, using location independent toString()
			if (obj != null) {
				// A null key keeps the string from the previous key as its name.
				stringValue = obj.toString();
			}

			// create parent key
			if (enumMap.get(obj) instanceof Map) {
				// A nested map means localized text for this value and is written by the locale
				// sensitive writer instead of a Text child.
				EntityPersistenceUtility.writeLocaleSensitiveElement(doc, configuration_node, stringValue, (Map)enumMap.get(obj), null);
				continue;
			}
			
			node = doc.createElement(VALUE);
			configuration_node.appendChild(node);
				
			attr = doc.createAttribute("name");
			node.setAttributeNode(attr);
			attr.setValue(PersistenceUtil.replaceStringsWithSpecialChars(stringValue));
	
			valueNode = doc.createElement(TEXT);
			node.appendChild(valueNode);			
	
			// Plain entries must have String values; any other value type fails this cast.
			valueNode.appendChild(doc.createTextNode(PersistenceUtil.replaceStringsWithSpecialChars((String)enumMap.get(obj))));		
		}
	}
	
	/**
	 * NOTE: range selection options are currently only valid for enumeration list/map
	 * 		 types. If other argument types are ever added, the proper option should be
	 * 		 set regardless of the code located here.
	 * <br> <br>
	 * Used to store options that manage the range of acceptable selections from an enumeration list/map.
	 * Examples of inputs are "min = 1", which means at least 1 option must be selected
	 * out of the enumeration values, or "max = 3", which means no more than 3 options can be selected.
	 * @param doc DOMDoc used by the controlling method.
	 * @param configuration_node Configuration node of the document.
	 */	protected static void writeSelectionRangeElement(DOMDoc doc, Element configuration_node) {
		Element selectionRangeNode = null;

		selectionRangeNode = doc.createElement(SELECTION_RANGE);
		configuration_node.appendChild(selectionRangeNode);

		Map map = null;
		// The selection range is read from the shared options rather than passed in, so it must be
		// set before this call.
		if (enumerationOptions.containsKey(SELECTION_RANGE)) {
			map = (Map) enumerationOptions.get(SELECTION_RANGE);
			writeIntegerRangeElement(doc, selectionRangeNode, map);
		}
	}	
	
	/**
	 * Based on the current setting for the option to be stored, this method will provide
	 * a correct update to the version number associated with the configuration XML.
	 * @return the appropriate update to the document's version number.
	 */
	private static String determineVersionNumberFromSelectionRangeSetting() {
		// Examples: {max=1} stays 9.1; {max=3}, {min=1} with no max, or an empty or null map gives
		// 9.1 SP2.
		String versionNumberToWrite = PersistenceUtil.version_9_1;
		Map map = null;
		if (enumerationOptions.containsKey(SELECTION_RANGE)) {
			map = (Map) enumerationOptions.get(SELECTION_RANGE);
			if (map == null || map.size() == 0) {
				versionNumberToWrite = PersistenceUtil.version_9_1_SP2;
			}
			else {
				if (map.containsKey(MAXIMUM)) {
					Integer value = (Integer)map.get(MAXIMUM);
					// A null maximum counts the same as a maximum above one.
					if (value == null || value.intValue() > 1) {
						versionNumberToWrite = PersistenceUtil.version_9_1_SP2;
					}
				}
				else {
					versionNumberToWrite = PersistenceUtil.version_9_1_SP2;						
				}
			}
		}							
		return versionNumberToWrite;
	}

	/**
	 * Used to store nodes specifying enumeration options in the XML used for persistence.
	 * 
	 * @param doc DOMDoc used by the controlling method.
	 * @param configuration_node Configuration node of the document.
	 * @param enumList List containing enumerated options.
	 */
	protected static void writeEnumerationElement(DOMDoc doc, Element configuration_node, List enumList) {
		Element node = null;
		Node valueNode = null;
		Object enumValue = null;
		Attr attr = null;

		// List items are written as name attributes only, with no Text child.
		int size = enumList.size();

		for (int i = 0; i < size; i++) {
			enumValue = enumList.get(i);
			
			node = doc.createElement(VALUE);
			configuration_node.appendChild(node);
			
			attr = doc.createAttribute("name");
			node.setAttributeNode(attr);
			// A Value for a null item gets a null name attribute value.
			if (enumValue == null) {
				attr.setValue(null);
			}
			else if (enumValue instanceof String) {
				attr.setValue(PersistenceUtil.replaceStringsWithSpecialChars((String)enumValue));
			}
			else {
				// Types other than String, Integer and Float leave the name attribute empty.
				boolean conversionOccured = false;
				boolean classNameSet = false;
				Class cls = enumValue.getClass();

				// check to see if we are not using a string but some other object type.
				if (enumValue instanceof Integer) {
					attr.setValue(enumValue.toString());
					conversionOccured = true;
				}
				else if (enumValue instanceof Float) {
					attr.setValue(enumValue.toString());
					conversionOccured = true;
				}
				
				if (conversionOccured && !classNameSet) {
					// classType goes on the Enumeration element, not on the Value, so each
					// converted item overwrites it. The parser reads it from there and converts
					// every name with it. classNameSet is reset for every item.
					Attr valueAttr = doc.createAttribute(CLASS_TYPE);
					configuration_node.setAttributeNode(valueAttr);
					valueAttr.setValue(cls.getName());
					classNameSet = true;
				}
			}
			
		}
	}

	/**
	 * Used to store the persisted RoDVC.
	 *
	 * @param doc DOMDoc used by the controlling method.
	 * @param configuration_node Configuration node of the document.
	 * @param query Node with value nodes.
	 */
	protected static void writeDynamicValuesElement(DOMDoc doc, Element configuration_node, Node query) {
		
		// RoDVC has a query element as the first child 
		Node importNode = doc.importNode(query.getFirstChild(), true);
		// The query's first child is imported deeply so that a node from another document can be
		// appended here. The query must have a child.
		configuration_node.appendChild(importNode);
		
	}

	/**
	 * Used to store nodes specifying range options in the XML used for persistence.
	 * See isValidKeyWord(String) for a list of valid persistence keyword strings.
	 * 
	 * @param doc DOMDoc used by the controlling method.
	 * @param configuration_node Configuration node of the document.
	 * @param range_map Map containing range options.
	 */
	protected static void writeIntegerRangeElement(DOMDoc doc, Element configuration_node, Map range_map) {
		Element node = null;
		Integer number = null;

		Set keySet = range_map.keySet();
		
		for (Iterator iter = keySet.iterator(); iter.hasNext();) {
			String keyword = (String) iter.next();
			// Unknown keys abort the whole write with IllegalArgumentException, part way through
			// the element.
			if (isValidKeyWord(keyword)) {
				// The values must be non-null Integers. Attribute order follows the map's
				// iteration order.
				number = (Integer) range_map.get(keyword);
				
				Attr attr = doc.createAttribute(keyword);
				configuration_node.setAttributeNode(attr);

				attr.setValue(number.toString());
			}
			else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * @param keyword String name of the range option.
	 * @return true if keyword name is a valid range option name. 
	 */
	protected static boolean isValidKeyWord(String keyword) {
		if (keyword.equals(RANGE_INCREMENT)) {
			return true;
		}
		if (keyword.equals(MINIMUM)) {
			return true;
		}
		if (keyword.equals(MINIMUM_EXCLUSIVE)) {
			return true;
		}
		if (keyword.equals(MAXIMUM)) {
			return true;
		}
		if (keyword.equals(MAXIMUM_EXCLUSIVE)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Used to store a numeric range options in the XML used for persistence.
	 * See isValidKeyWord(String) for a list of valid persistence keyword strings.
	 * 
	 * @param doc DOMDoc used by the controlling method.
	 * @param configuration_node Configuration node of the document.
	 * @param range_map Range map associated with a string item.
	 */
	protected static void writeNumericRangeElement(DOMDoc doc, Element configuration_node, Map range_map) {		
		Attr attr = null;
		boolean classNameSet = false;
		Class cls = null;
		
		Set keySet = range_map.keySet();
		for (Iterator iter = keySet.iterator(); iter.hasNext();) {
			String keyword = (String) iter.next();
			if (isValidKeyWord(keyword)) {
				// check to see if we are using a float class data type
				if (!classNameSet) {
					// classType is taken from the first valid key the iterator returns. The parser
					// converts every bound with that type, so a map mixing Float and Double reads
					// back as a single type.
					cls = range_map.get(keyword).getClass();
					attr = doc.createAttribute(CLASS_TYPE);
					configuration_node.setAttributeNode(attr);
					attr.setValue(cls.getName());
					classNameSet = true;							
				}

				Number number = (Number) range_map.get(keyword);

				attr = doc.createAttribute(keyword);
				configuration_node.setAttributeNode(attr);

				attr.setValue(number.toString());

			}
			else {
				throw new IllegalArgumentException();
			}
		}
	}	

	/**
	 * Retrieves the configuration XML for an attribute with restrictions on its
	 * possible values. (For example, enumeration values, range options, etc.)
	 * 
	 * @param xml the enumeration/configuration XML string
	 * @return parsed configuration XML data object
	 */	
	public static ParsedConfigurationXMLObject createParsedConfigurationXMLObject(String xml) {
		return createParsedConfigurationXMLObject(xml, null);
	}

	/**
	 * Retrieves the configuration XML for an attribute with restrictions on its
	 * possible values. (For example, enumeration values, range options, etc.)
	 * 
	 * @param xml the enumeration/configuration XML string
	 * @param rodVals dynamic values handlers keyed by query type
	 * @return parsed configuration XML data object with a given Rod Values
	 *    Provider file.
	 */		
	public static ParsedConfigurationXMLObject createParsedConfigurationXMLObject(String xml, Map rodVals) {
		ParsedConfigurationXMLObject object = new ParsedConfigurationXMLObject();
		byte[] enumBuffer;
				
		try {
			// Null input, empty input and XML that fails to parse are reported as DOMDOCException.
			if (xml == null) {
				throw new DOMDOCException(RB.getStringResource("emptyXML.ex.txt"));
			}
			
			// UTF-8 is a charset every Java platform must support, so the catch at the end is not
			// expected to run.
			enumBuffer = xml.getBytes("UTF-8");
			
			// empty input is rejected
			if (enumBuffer == null || enumBuffer.length == 0) {
				throw new DOMDOCException(RB.getStringResource("emptyXML.ex.txt"));
			}

			DOMDoc doc = new DOMDoc();
			if (!doc.loadDocument(new ByteArrayInputStream(enumBuffer), false)) {
				throw new DOMDOCException(RB.getStringResource("malformedXML.ex.txt"));
			}

			Element root = doc.getDocumentElement();
			List values = new ArrayList();

			if (root.getTagName().equals(CONFIGURATION)) {
				NamedNodeMap attributes = root.getAttributes();
				// A Configuration root with no attributes at all is treated as the older format
				// and parsed by createOldParsedConfigurationXMLObject.
				if (attributes.getLength() == 0) {
				// Check for old simple confXML format means version prop wasn't set
				return createOldParsedConfigurationXMLObject(xml);
				}
				// A missing version attribute defaults to 9.1.
				Node versionAttr = attributes.getNamedItem("version");
				if (versionAttr != null) {
					object.setVersion(versionAttr.getNodeValue());
				}
				else {
					object.setVersion(PersistenceUtil.version_9_1);
				}
				// This returns every descendant in document order, so Value, Text and query
				// elements are visited too. Only the recognised names below are acted on.
				NodeList nodes = root.getElementsByTagName("*");
				int size = nodes.getLength();

				Node node = null;
				String name = null;
				HashMap nodeOptions = null;
	
				for (int i = 0; i < size; i++) {

					node = nodes.item(i);
					name = node.getNodeName();

					// enumeration contains list data
					if (name.equals(ENUMERATION)) {
						values = new ArrayList();

						String tmpClassName = null;
						// check for attributes
						if (node.hasAttributes()) {
							
							NamedNodeMap enumAttributes = node.getAttributes();
							int numAttrs = enumAttributes.getLength();
							// walk backwards so removing the class type attribute does not shift unvisited attributes
							for (int attrCount = numAttrs - 1; attrCount >= 0; attrCount--) {
								Node attr = enumAttributes.item(attrCount);
								String attrName = attr.getNodeName();
								if (attrName.equals(ENUMERATION_OTHERS_ALLOWED)) {
									Boolean booleanAttr = new Boolean(attr.getNodeValue());
									
									// Only the first isOthersAllowed found is kept; a later
									// Enumeration element's attribute is ignored.
									if (nodeOptions == null) {
										nodeOptions = new HashMap();
										nodeOptions.put(ENUMERATION_OTHERS_ALLOWED, booleanAttr);
										object.setEnumerationOptions(nodeOptions);
									}
									
								}
								else if (attrName.equals(CLASS_TYPE)) {
									tmpClassName = attr.getNodeValue();
									enumAttributes.removeNamedItem(CLASS_TYPE);
								}
								
							}									
						}
						
						// look for value elements
						Node item;
						NodeList valueNodes = node.getChildNodes();

						int valueItems = valueNodes.getLength();
						for (int j = 0; j < valueItems; j++) {
							EnumerationItem enumItem = new EnumerationItem();
							item = valueNodes.item(j);

							name = item.getNodeName();
							
							if (name.equals(VALUE)) {
								if (item.hasAttributes()) {

									// A Value that has attributes must have a name attribute. With
									// a classType, for example "java.lang.Integer", the name "5"
									// becomes Integer 5.
									String tempValue = item.getAttributes().getNamedItem("name").getNodeValue();
									// set the correct corresponding value after checking against class type
									if (tmpClassName == null) {
										enumItem.setValue(tempValue);
									}
									else {
										enumItem.setValue(createClassType(tempValue, tmpClassName));		
									}
									
								}
								else {
									// Without attributes, the value comes from the node value of
									// the first child.
									NodeList textItems = item.getChildNodes();
									if (textItems.getLength() > 0) {
										enumItem.setValue(textItems.item(0).getNodeValue());
									}
								}
								
								// localization information
								if (item.hasChildNodes()) {
									NodeList textItems = item.getChildNodes();
									Node textItem;
									String key = null;
									String value = null;
									int textSize = textItems.getLength();
									Locale locale = null;
									for (int textCount = 0; textCount < textSize; textCount++) {
										textItem = textItems.item(textCount);
										key = textItem.getNodeName();
										// Each Text may carry xml:lang. Without it the label is
										// stored with a null locale.
										if (key.equals(TEXT)) {
											locale = null;
											if (textItem.hasAttributes()) {
												Node langAttr = textItem.getAttributes().getNamedItem("xml:lang");
												if (langAttr != null) {
													String xml_lang = langAttr.getNodeValue();
													if (xml_lang == null) {
														throw new IllegalStateException(RB.getStringResource("EntityPersistenceUtility.localeParsing.ex.txt"));
													}
													locale = EntityPersistenceUtility.parseLocaleItem(xml_lang);
												}
											}
											
											if (textItem.hasChildNodes()) {
												// Every child node of the Text element passes its
												// value for the same locale.
												NodeList localeTextItems = textItem.getChildNodes();
												for (int textSecondCount = 0; textSecondCount < localeTextItems.getLength(); textSecondCount++) {
													value = localeTextItems.item(textSecondCount).getNodeValue();
													enumItem.setTextLabel(locale, value);
												}
											}
											else {
												// An empty Text element still records an empty
												// label.
												enumItem.setTextLabel("");
											}
										}
									}
								}
								
								values.add(enumItem);
							}
							else if (name.equals(DYNAMIC_VALUES)) {
								 // Get the query children; should only be one child
								NodeList queryList = item.getChildNodes();
								// Every child node, text nodes included, goes through this lookup
								// by node name.
								int numChildren = queryList.getLength();
								for (int aChild = 0; aChild < numChildren; aChild++) {
									Node aQuery = queryList.item(aChild);
									String queryType = aQuery.getNodeName();
								
									// With no handlers, or no handler for this query type,
									// ProviderNotFoundProvider is used, so the object always gets
									// a provider when a DynamicValues child exists.
									if (rodVals == null || rodVals.size() == 0) {
										// provider file is empty
										object.setDynamicValuesProvider(new ProviderNotFoundProvider());
									}
									else if (rodVals.containsKey(queryType)) {
										// if we have more than one type of RoDVC we can load here
										Object handler = rodVals.get(queryType);
										if (handler instanceof DynamicValuesHandlerInterface) {
											// Only construct the one Dynamic Values handler needed,
											DocumentFragment queryNode = doc.createDocumentFragment();
											// The query is cloned into a fragment, so the handler
											// gets it detached from this document's tree.
											queryNode.appendChild(aQuery.cloneNode(true));
											object.setDynamicValuesProvider(((DynamicValuesHandlerInterface) handler).handleDynamicValues(queryNode));
											object.setQueryType(queryType);
										}
									}
									else {
										// query not found
										object.setDynamicValuesProvider(new ProviderNotFoundProvider());
									}
								}
							}
							else if (name.equals(SELECTION_RANGE)) {
								HashMap range_map = new HashMap();
								NamedNodeMap enumAttributes = item.getAttributes();
								int numAttrs = enumAttributes.getLength();
								for (int attrCount = 0; attrCount < numAttrs; attrCount++) {
									Node attr = enumAttributes.item(attrCount);
									// Every SelectionRange attribute must be an integer, or
									// NumberFormatException is thrown.
									range_map.put(attr.getNodeName(), new Integer(attr.getNodeValue()));
								}
								object.setSelectionRange(range_map);
							}
						}							

						object.setEnumerationData(values);
						continue;
					}
					else if (name.equals(INTEGER_RANGE)) {
						HashMap range_map = new HashMap();
						NamedNodeMap nodeAttrs = node.getAttributes();
						int size2 = nodeAttrs.getLength();
						
						for (int temp = 0; temp < size2; temp++) {
							Node attr = nodeAttrs.item(temp);
							range_map.put(attr.getNodeName(), new Integer(attr.getNodeValue()));						
						}
						
						// A range element without attributes leaves the range unset.
						if (range_map.size() > 0) {
							object.setIntegerRange(range_map);
						}

						continue;
					}
					else if (name.equals(NUMERIC_RANGE)) {
						Number number = null;
						HashMap range_map = new HashMap();
						NamedNodeMap nodeAttrs = node.getAttributes();
						String tmpClassName = null;
						// classType is removed before the loop so that it is not parsed as a
						// bound. Without it, the bounds are read as Double.
						Node attr = nodeAttrs.getNamedItem(CLASS_TYPE);
						if (attr != null) {
							tmpClassName = attr.getNodeValue();
							nodeAttrs.removeNamedItem(CLASS_TYPE);
						}
						else {
							// default class type
							tmpClassName = "java.lang.Double";							
						}
						int size2 = nodeAttrs.getLength();
						for (int temp = 0; temp < size2; temp++) {
							attr = nodeAttrs.item(temp);
							// Example: with classType java.lang.Float, min="0.5" becomes Float
							// 0.5.
							number = (Number)createClassType(attr.getNodeValue(), tmpClassName);
							range_map.put(attr.getNodeName(), number);						
						}
						if (range_map.size() > 0) {
							object.setNumericRange(range_map);
						}
						continue;
					}	
					else if (name.equals(STRING_LENGTH_RANGE)) {
						HashMap range_map = new HashMap();
						NamedNodeMap nodeAttrs = node.getAttributes();
						int size2 = nodeAttrs.getLength();
						
						for (int temp = 0; temp < size2; temp++) {
							Node attr = nodeAttrs.item(temp);
							range_map.put(attr.getNodeName(), new Integer(attr.getNodeValue()));						
						}

						if (range_map.size() > 0) {
							object.setStringLengthRange(range_map);
						}
					}		
				}
				
			}
			else {
				// A root other than Configuration yields an empty object, not an error.
				return object;
			}
		}
		catch (UnsupportedEncodingException e) {
		}
		return object;
	}
	
	/**
	 * Returns the object with the required data types as necessitated by the String Class Type.
	 * @param tempValue the string representation of a number
	 * @param tmpClassName the class Type to parse the string into
	 * @return the parsed class object
	 */
	public static Object createClassType(String tempValue, String tmpClassName) {
		// Unknown class names fall back to Double. Text that does not parse throws
		// NumberFormatException.
		if (tmpClassName.equals("java.lang.Double")) {
			return new Double(tempValue);
		}
		else if (tmpClassName.equals("java.lang.Float")) {
			return new Float(tempValue);
		}
		else if (tmpClassName.equals("java.lang.Integer")) {
			return new Integer(tempValue);
		}
		else { 
			// default is double
			return new Double(tempValue);
		}
	}	
	
	/** 
	 * This is used on a per node basis and needs to be updated after each node is parsed.
	 * 
	 * @param map the hash map containing enumeration option names keyed with a valid type.
	 */
	public static void setEnumerationOptions(Map map) {
		// The map is copied into the shared map rather than kept. Passing the shared map itself
		// leaves it empty.
		enumerationOptions.clear();
		
		// during load, map can be empty
		if (map != null) {
			enumerationOptions.putAll(map);
		}
	}

	/**
	 * Used to fill the object with the configuration parameters found in older XML. This
	 * is to ensure that files stored in older formats can still be read correctly.
	 * 
	 * @param xml XML string from which the parsed object is constructed.
	 * @return a ParsedConfigurationXMLObject populated based on older XML
	 */
	public static ParsedConfigurationXMLObject createOldParsedConfigurationXMLObject(String xml) {
		// This is the older format with no version attribute. Here Value names are plain strings,
		// and numeric ranges are always Double.
		ParsedConfigurationXMLObject object = new ParsedConfigurationXMLObject();
		byte[] enumBuffer;
				
		try {
			enumBuffer = xml.getBytes("UTF-8");
			
			// Empty input returns null here, where the versioned parser throws.
			if (enumBuffer == null || enumBuffer.length == 0) {
				return null;
			}

			DOMDoc doc = new DOMDoc();
			// The load result is not checked here.
			doc.loadDocument(new ByteArrayInputStream(enumBuffer), false);
			
			Element root = doc.getDocumentElement();
			List values = new ArrayList();

			if (root.getTagName().equals(CONFIGURATION)) {
				NodeList nodes = root.getElementsByTagName("*");				
				int size = nodes.getLength();

				Node node = null;
				String name = null;
	
				for (int i = 0; i < size; i++) {

					node = nodes.item(i);
					name = node.getNodeName();

					// enumeration contains list data
					if (name.equals(ENUMERATION)) {
						values = new ArrayList();

						NodeList valueNodes = node.getChildNodes();

						Node item;
						int valueItems = valueNodes.getLength();
						for (int j = 0; j < valueItems; j++) {
							item = valueNodes.item(j);											

							name = item.getNodeName();
							if (name.equals(VALUE)) {
								// A Value with attributes must have a name attribute. Otherwise
								// only a first child that is a CDATA section gives a value.
								if (item.hasAttributes()) {
									values.add(item.getAttributes().getNamedItem("name").getNodeValue());
								}
								
								else if (item.hasChildNodes()) {
									Node valChild = item.getChildNodes().item(0);
									if (valChild.getNodeType() == Node.CDATA_SECTION_NODE) {
										values.add(valChild.getNodeValue());
									}
								}
							}
						}							

						object.setEnumerationData(values);
						continue;
					}
					else if (name.equals(INTEGER_RANGE)) {
						HashMap range_map = new HashMap();
						NamedNodeMap nodeAttrs = node.getAttributes();
						int size2 = nodeAttrs.getLength();
						
						for (int temp = 0; temp < size2; temp++) {
							Node attr = nodeAttrs.item(temp);
							range_map.put(attr.getNodeName(), new Integer(attr.getNodeValue()));						
						}
						
						if (range_map.size() > 0) {
							object.setIntegerRange(range_map);
						}

						continue;
					}
					else if (name.equals(NUMERIC_RANGE)) {
						HashMap range_map = new HashMap();
						NamedNodeMap nodeAttrs = node.getAttributes();
						int size2 = nodeAttrs.getLength();
						
						for (int temp = 0; temp < size2; temp++) {
							Node attr = nodeAttrs.item(temp);
							// Every numeric range attribute must parse as a double.
							range_map.put(attr.getNodeName(), new Double(attr.getNodeValue()));						
						}
						
						if (range_map.size() > 0) {
							object.setNumericRange(range_map);
						}
						
						continue;
					}
				}
				
			}
			else {
				return object;
			}
		}
		catch (UnsupportedEncodingException e) {
		}
		return object;
	}
}
