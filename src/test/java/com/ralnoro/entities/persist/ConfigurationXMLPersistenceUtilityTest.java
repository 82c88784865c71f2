/*
 * Tests for ConfigurationXMLPersistenceUtility, which writes configuration maps (enumerations,
 * ranges, dynamic-value fragments) as XML text and parses that text into a
 * ParsedConfigurationXMLObject. Most tests write a map, parse the result, and check the getters,
 * so each test is a round trip through both directions. Enumeration options are static state set
 * by setEnumerationOptions before a write, and the write after it consumes them. Parsing can also
 * take a map from query element names to DynamicValuesHandlerInterface instances, which decides
 * the dynamic-values provider.
 */
package com.ralnoro.entities.persist;

import static org.junit.Assert.*;

import com.ralnoro.entities.edit.models.providers.DynamicValuesHandlerInterface;
import com.ralnoro.entities.edit.models.providers.ProviderNotFoundProvider;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigurationXMLPersistenceUtilityTest {

	/**
	 * Uses the one-argument factory, so no dynamic-values handlers are involved.
	 */
	private static ParsedConfigurationXMLObject parse(String xml) {
		return ConfigurationXMLPersistenceUtility.createParsedConfigurationXMLObject(xml);
	}

	/**
	 * Builds an insertion-ordered map from alternating keys and values, so ("a", 1, "b", 2) gives
	 * {a=1, b=2}; an odd count fails on keysAndValues[i + 1].
	 */
	private static Map map(Object... keysAndValues) {
		Map map = new LinkedHashMap();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void writesListEnumerationWithOptionsAndVersionFromSelectionRange() {
		// With isOthersAllowed and a SelectionRange holding both min and max, the written version
		// is "9.1 SP2", as asserted below.
		ConfigurationXMLPersistenceUtility.setEnumerationOptions(map("isOthersAllowed", Boolean.TRUE, "SelectionRange", map("min", 1, "max", 3)));
		String xml = ConfigurationXMLPersistenceUtility.writeConfigurationXML(map("Enumeration", Arrays.asList("a", "b")));
		ParsedConfigurationXMLObject parsed = parse(xml);
		assertEquals("9.1 SP2", parsed.getVersion());
		assertTrue(parsed.isEnumerationOthersAllowedSet());
		assertTrue(parsed.isEnumerationOthersAllowed());
		assertEquals(map("min", 1, "max", 3), parsed.getSelectionRange());
		assertEquals(Arrays.asList("a", "b"), parsed.getEnumerationValues());

		// the options were used up by the write above
		assertFalse(parse(ConfigurationXMLPersistenceUtility.writeConfigurationXML(map("Enumeration", Arrays.asList("a")))).isEnumerationOthersAllowedSet());

		// A SelectionRange holding only max, with no isOthersAllowed, leaves the version at "9.1".
		ConfigurationXMLPersistenceUtility.setEnumerationOptions(map("SelectionRange", map("max", 1)));
		assertEquals("9.1", parse(ConfigurationXMLPersistenceUtility.writeConfigurationXML(map("Enumeration", Arrays.asList("a")))).getVersion());
	}

	@Test
	public void writesMapEnumerationAndRangesThatReadBack() {
		// The key and label hold an ampersand, a less-than sign and double quotes, so equality
		// after reading shows they were escaped and unescaped.
		Map labels = map("R&D", "a < b \"quoted\"", "S", "plain");
		String xml = ConfigurationXMLPersistenceUtility.writeConfigurationXML(map(
				"Enumeration", labels,
				"IntegerRange", map("min", 1, "max", 10, "increment", 2),
				"NumericRange", map("min", 0.5f, "maxExclusive", 2.5f),
				"StringLengthRange", map("max", 20)));
		// The writer must emit this exact XML declaration first.
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>"));
		ParsedConfigurationXMLObject parsed = parse(xml);
		assertEquals("9.1", parsed.getVersion());
		assertEquals(labels, parsed.getEnumerationValuesLabelsMap(null));
		assertEquals(1, parsed.getIntegerRangeMinimum());
		assertEquals(10, parsed.getIntegerRangeMaximum());
		assertEquals(2, parsed.getIntegerRangeIncrement());
		assertEquals(Float.valueOf(0.5f), parsed.getNumericRangeMinimum());
		assertFalse(parsed.isNumericRangeMinimumExclusive());
		assertEquals(Float.valueOf(2.5f), parsed.getNumericRangeMaximum());
		assertTrue(parsed.isNumericRangeMaximumExclusive());
		assertEquals(map("max", 20), parsed.getStringLengthRange());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownRangeKeyIsRefused() {
		// "least" is not a recognised range key, so the write throws instead of ignoring it.
		ConfigurationXMLPersistenceUtility.writeConfigurationXML(map("IntegerRange", map("least", 1)));
	}

	@Test
	public void parsedObjectWritesBackTheSameConfiguration() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Configuration version=\"9.1\">\n"
				+ " <Enumeration isOthersAllowed=\"false\">\n"
				+ "  <Value name=\"a\"><Text xml:lang=\"en\">A</Text><Text xml:lang=\"fr_CA\">Ah</Text></Value>\n"
				+ "  <Value name=\"b\"><Text xml:lang=\"en\">B</Text><Text xml:lang=\"fr_CA\">Bee</Text></Value>\n"
				+ " </Enumeration>\n"
				+ " <IntegerRange min=\"1\" max=\"5\" increment=\"1\"/>\n"
				+ " <NumericRange minExclusive=\"0\" max=\"10\"/>\n"
				+ " <StringLengthRange min=\"2\" max=\"8\"/>\n"
				+ "</Configuration>";
		ParsedConfigurationXMLObject parsed = parse(xml);
		assertTrue(parsed.hasLocalizedLabels());
		// A Locale of fr and CA selects the Text elements whose xml:lang is "fr_CA".
		assertEquals(map("a", "Ah", "b", "Bee"), parsed.getEnumerationValuesLabelsMap(new Locale("fr", "CA")));

		String written = ConfigurationXMLPersistenceUtility.writeConfigurationXML(parsed);
		// Writing a parsed object emits numeric bounds as doubles ("10.0"), and because max was
		// inclusive no maxExclusive attribute appears.
		assertTrue(written, written.contains(" max=\"10.0\"") && !written.contains("maxExclusive"));
		ParsedConfigurationXMLObject again = parse(written);
		assertEquals(map("a", "A", "b", "B"), again.getEnumerationValuesLabelsMap(Locale.ENGLISH));
		assertEquals(map("a", "Ah", "b", "Bee"), again.getEnumerationValuesLabelsMap(new Locale("fr", "CA")));
		assertTrue(again.isEnumerationOthersAllowedSet());
		assertFalse(again.isEnumerationOthersAllowed());
		assertEquals(parsed.getIntegerRange(), again.getIntegerRange());
		// Numeric range values come back as Double, so 0 becomes 0.0.
		assertEquals(map("minExclusive", 0.0, "max", 10.0), again.getNumericRange());
		assertEquals(parsed.getStringLengthRange(), again.getStringLengthRange());

		// classType makes the Value names read as Integer objects, and the type survives a write
		// and re-read.
		ParsedConfigurationXMLObject integers = parse("<Configuration version=\"9.1\"><Enumeration classType=\"java.lang.Integer\">"
				+ "<Value name=\"1\"/><Value name=\"2\"/></Enumeration></Configuration>");
		assertEquals(Arrays.asList(1, 2), integers.getEnumerationValues());
		assertEquals(Arrays.asList(1, 2), parse(ConfigurationXMLPersistenceUtility.writeConfigurationXML(integers)).getEnumerationValues());
	}

	@Test
	public void missingEmptyAndMalformedTextAreRefused() {
		// A null text, an empty text and an element that is never closed must each throw
		// DOMDOCException.
		for (String xml : new String[] { null, "", "<Configuration version=\"9.1\">" }) {
			try {
				parse(xml);
				fail("parsed " + xml);
			}
			catch (DOMDOCException expected) {
			}
		}
	}

	@Test
	public void dynamicValuesQueryReachesItsHandler() throws Exception {
		// Builds a fragment holding a DynamicValues element with one SqlQuery child that has an
		// attribute and a text body.
		Document source = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		DocumentFragment fragment = source.createDocumentFragment();
		Element dynamicValues = source.createElement("DynamicValues");
		fragment.appendChild(dynamicValues);
		Element query = source.createElement("SqlQuery");
		query.setAttribute("table", "colors");
		query.appendChild(source.createTextNode("select name"));
		dynamicValues.appendChild(query);
		String xml = ConfigurationXMLPersistenceUtility.writeConfigurationXML(map("Enumeration", fragment));

		// A one-element array lets the anonymous handler record what it received, since captured
		// locals cannot be reassigned.
		final Node[] received = new Node[1];
		final Object provider = new Object();
		DynamicValuesHandlerInterface handler = new DynamicValuesHandlerInterface() {
			public Object handleDynamicValues(DocumentFragment q) {
				received[0] = q.getFirstChild();
				return provider;
			}
		};
		// The handler map is keyed by the query element name, and the handler receives a fragment
		// whose first child is that element.
		ParsedConfigurationXMLObject parsed = ConfigurationXMLPersistenceUtility.createParsedConfigurationXMLObject(xml, map("SqlQuery", handler));
		assertEquals("9.1 SP2", parsed.getVersion());
		assertSame(provider, parsed.getDynamicValuesProvider());
		assertEquals("SqlQuery", parsed.getQueryType());
		assertEquals("colors", ((Element) received[0]).getAttribute("table"));
		assertEquals("select name", received[0].getTextContent());

		// If no handler matches the query name, or the map is null, the provider is a
		// ProviderNotFoundProvider.
		assertTrue(ConfigurationXMLPersistenceUtility.createParsedConfigurationXMLObject(xml, map("OtherQuery", handler)).getDynamicValuesProvider() instanceof ProviderNotFoundProvider);
		assertTrue(ConfigurationXMLPersistenceUtility.createParsedConfigurationXMLObject(xml, null).getDynamicValuesProvider() instanceof ProviderNotFoundProvider);
	}

	@Test
	public void olderFormatIsRead() {
		// The older form has no version attribute, so getVersion returns null. A Value may carry
		// its text in a CDATA section instead of a name attribute, and NumericRange bounds read as
		// Double.
		ParsedConfigurationXMLObject parsed = parse("<Configuration><Enumeration><Value name=\"a\"/><Value><![CDATA[b & c]]></Value></Enumeration>"
				+ "<IntegerRange max=\"4\"/><NumericRange min=\"1\" max=\"2.5\"/></Configuration>");
		assertNull(parsed.getVersion());
		assertEquals(Arrays.asList("a", "b & c"), parsed.getEnumerationValues());
		assertEquals(4, parsed.getIntegerRangeMaximum());
		assertEquals(map("min", 1.0, "max", 2.5), parsed.getNumericRange());
	}
}
