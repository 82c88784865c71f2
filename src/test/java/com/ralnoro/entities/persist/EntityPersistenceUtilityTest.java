/*
 * Tests for EntityPersistenceUtility, which writes an Entity, with its attribute group and
 * descriptors, as XML and builds an EntityInterface from such text. The main test writes a filled
 * entity, reads it back and requires a second write to give the same string, once with indentation
 * and once without. Other tests check how the format version is chosen and written to an optional
 * holder map, that older document forms are read, and that malformed or unreachable input throws.
 */
package com.ralnoro.entities.persist;

import static org.junit.Assert.*;

import com.ralnoro.MissingValues;
import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeGroup;
import com.ralnoro.entities.AttributeType;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class EntityPersistenceUtilityTest {
	/**
	 * The Configuration version here is "9.1 SP2", and a later test checks that this version
	 * carries into the entity output.
	 */
	private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Configuration version=\"9.1 SP2\">\n"
			+ "  <Enumeration>\n    <Value name=\"a\"/>\n    <SelectionRange max=\"2\"/>\n  </Enumeration>\n</Configuration>";

	/**
	 * Creates a descriptor whose AttributeType shares the attribute name, gives it the SQL type,
	 * and adds it to the group at position -1.
	 */
	private static AttributeDescriptor add(Entity entity, String name, int sqlType) {
		AttributeDescriptor desc = new AttributeDescriptor(name);
		desc.setType(new AttributeType(name, sqlType));
		((AttributeGroup) entity.getAttributeGroup()).addAttributeDescriptor(desc, -1);
		return desc;
	}

	private static AttributeDescriptorInterface descriptor(EntityInterface entity, String name) throws Exception {
		return entity.getAttributeGroup().getAttributeDescriptor(name, true);
	}

	@Test
	public void entityReadsBackAsWritten() throws Exception {
		Entity entity = new Entity();
		((AttributeGroup) entity.getAttributeGroup()).setName("Group");
		entity.setEntityKey("K1");
		AttributeDescriptor price = add(entity, "price", Types.DOUBLE);
		price.setDefault(new MissingValues(".A"));
		price.setLabel(Locale.ENGLISH, "Price");
		price.setLabel(Locale.CANADA_FRENCH, "Prix");
		// A label under the null locale with empty text has to survive the round trip like the
		// localised labels.
		price.setLabel(null, "");
		// Quotes, ampersands and angle brackets test escaping inside the description text.
		price.setDescription(Locale.ENGLISH, "Tom's & Jerry's <\"best\">");
		price.setDescription(Locale.CANADA_FRENCH, "Meilleur");
		price.setEditor("Java", "com.example.PriceEditor");
		price.setCustomizer("Servlet", "com.example.PriceCustomizer");
		price.setSupplementalProperty("precision", Integer.valueOf(2));
		price.setConfigurationXML(CONFIG);
		price.setRequired(true);
		entity.setAttribute("price", Double.valueOf(9.5));
		AttributeDescriptor tags = add(entity, "tags", Types.VARCHAR);
		tags.setDefault(Arrays.asList("x", "y"));
		entity.setAttribute("tags", Arrays.asList("z"));
		add(entity, "note", Types.VARCHAR);
		// Sets a null current value. The checks below require the attribute to remain present and
		// still read as null.
		entity.setAttribute("note", null);
		add(entity, "rate", Types.FLOAT);
		entity.setAttribute("rate", Float.valueOf(1.5f));

		// The second write must equal the first, so the written form has to be stable in both
		// indentation modes.
		for (boolean indent : new boolean[] { true, false }) {
			String xml = EntityPersistenceUtility.writeXMLToString(entity, true, indent);
			EntityInterface read = EntityPersistenceUtility.createEntityFromXML(xml);
			assertEquals(xml, EntityPersistenceUtility.writeXMLToString(read, true, indent));
			// The entity key is read back through the attribute named "entityKey".
			assertEquals("K1", read.getAttribute("entityKey"));
			assertEquals("Group", read.getAttributeGroup().getName());
			AttributeDescriptorInterface readPrice = descriptor(read, "price");
			assertEquals(new MissingValues(".A"), readPrice.getDefault());
			assertEquals(Double.valueOf(9.5), read.getAttribute("price"));
			assertEquals(price.getLabels(), readPrice.getLabels());
			assertEquals(price.getDescriptions(), readPrice.getDescriptions());
			assertEquals(price.getAttributeEditors(), readPrice.getAttributeEditors());
			assertEquals(price.getAttributeCustomizers(), readPrice.getAttributeCustomizers());
			assertEquals(price.getSupplementalProperties(), readPrice.getSupplementalProperties());
			assertEquals(CONFIG, readPrice.getConfigurationXML());
			assertTrue(readPrice.isRequired());
			assertEquals(Types.DOUBLE, readPrice.getType().getSQLType());
			assertEquals(Arrays.asList("x", "y"), descriptor(read, "tags").getDefault());
			assertEquals(Arrays.asList("z"), read.getAttribute("tags"));
			assertTrue(read.containsAttributeNamed("note"));
			assertNull(read.getAttribute("note"));
			assertEquals(Float.valueOf(1.5f), read.getAttribute("rate"));
		}

		// Each call on this proxy throws RemoteException, so the writer has to wrap it in an
		// IllegalStateException that keeps the cause; fail is reached only if the write returns.
		EntityInterface remote = (EntityInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { EntityInterface.class },
				(proxy, method, args) -> { throw new RemoteException("gone"); });
		try {
			fail(EntityPersistenceUtility.writeXMLToString(remote));
		}
		catch (IllegalStateException expected) {
			assertTrue(expected.getCause() instanceof RemoteException);
		}
	}

	@Test
	public void colorsAndDatesAreWrittenInTheirStringForm() throws Exception {
		Entity entity = new Entity();
		add(entity, "color", Types.OTHER);
		entity.setAttribute("color", Color.RED);
		// A Color current value and a Date default are checked against the fixed text forms
		// asserted below.
		add(entity, "day", Types.DATE).setDefault(new GregorianCalendar(2026, Calendar.DECEMBER, 17).getTime());
		String xml = EntityPersistenceUtility.writeXMLToString(entity, true);
		assertTrue(xml, xml.contains("currentValue=\"CXFF0000\"") && xml.contains("defaultValue=\"17DEC2026\""));
	}

	@Test
	public void versionFollowsHolderAndConfiguration() throws Exception {
		Entity entity = new Entity();
		AttributeDescriptor desc = add(entity, "a", Types.VARCHAR);
		// With no holder map the written version is "2.0".
		assertTrue(EntityPersistenceUtility.writeXMLToString(entity).contains("version=\"2.0\""));

		// The holder receives the configuration version: "9.1" while no descriptor has
		// configuration XML, and "9.1 SP2" once CONFIG is set, which is then also written.
		Map holder = new HashMap();
		EntityPersistenceUtility.writeXMLToString(entity, holder);
		assertEquals("9.1", holder.get("version"));

		desc.setConfigurationXML(CONFIG);
		String xml = EntityPersistenceUtility.writeXMLToString(entity, holder);
		assertEquals("9.1 SP2", holder.get("version"));
		assertTrue(xml.contains("version=\"9.1 SP2\""));
		assertEquals(CONFIG, descriptor(EntityPersistenceUtility.createEntityFromXML(xml), "a").getConfigurationXML());
	}

	@Test
	public void version1TextsAreRead() throws Exception {
		// Version 1.0 labels and descriptions use Text elements without a language, so they are
		// stored under the null locale.
		EntityInterface read = EntityPersistenceUtility.createEntityFromXML("<Entity entityKey=\"K\" version=\"1.0\">\n<AttributeGroup name=\"g\">\n"
				+ "<AttributeDescriptor name=\"a\">\n  <label>\n    <Text>Hello</Text>\n  </label>\n  <description><Text>World</Text></description>\n"
				+ "</AttributeDescriptor>\n</AttributeGroup>\n</Entity>");
		assertEquals("Hello", descriptor(read, "a").getLabels().get(null));
		assertEquals("World", descriptor(read, "a").getDescriptions().get(null));
	}

	@Test
	public void olderEntitiesFormIsRead() throws Exception {
		String config = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Configuration version=\"9.1\"><IntegerRange min=\"1\" max=\"9\"/></Configuration>";
		EntityInterface read = EntityPersistenceUtility.createEntityFromXML("<entities><entity entityKey=\"E1\">"
				+ "<entityAttribute name=\"size\" type=\"java.lang.Double\" attributeHasDefaultValueSet=\"true\" defaultValue=\"3\" label=\"Size\" configurationXML=\"" + config + "\"/>"
				+ "<entityAttribute name=\"color\" type=\"java.lang.String\" editorJava=\"com.example.ColorEditor\"/>"
				+ "</entity></entities>");
		// The older form yields entityKey as the first descriptor name, followed by the attributes
		// in document order.
		assertEquals(Arrays.asList("entityKey", "size", "color"), Arrays.asList(read.getAttributeGroup().getAttributeDescriptorNames(true)));
		assertEquals("E1", read.getAttribute("entityKey"));
		// The value is asserted to come back as the String "3", while the type name
		// java.lang.Double maps to Types.DOUBLE.
		assertEquals("3", read.getAttribute("size"));
		assertEquals(Types.DOUBLE, descriptor(read, "size").getType().getSQLType());
		assertEquals("Size", descriptor(read, "size").getLabels().get(null));
		// The editorJava attribute becomes an editor registered under the key "Java".
		assertEquals("com.example.ColorEditor", descriptor(read, "color").getAttributeEditors().get("Java"));
		ParsedConfigurationXMLObject parsed = ConfigurationXMLPersistenceUtility.createParsedConfigurationXMLObject(descriptor(read, "size").getConfigurationXML());
		assertEquals(9, parsed.getIntegerRangeMaximum());
	}

	@Test
	public void malformedDescriptorsAreRefused() {
		try {
			// A currentValue attribute on this descriptor is refused, and the exception message
			// must include the offending value.
			EntityPersistenceUtility.createEntityFromXML("<Entity entityKey=\"\" version=\"2.0\"><AttributeGroup name=\"g\">"
					+ "<AttributeDescriptor name=\"a\" currentValue=\"42\"/></AttributeGroup></Entity>");
			fail();
		}
		catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("42"));
		}
		try {
			// A Value element that wraps a Text element is refused with IllegalStateException.
			EntityPersistenceUtility.createEntityFromXML("<Entity entityKey=\"\" version=\"2.0\"><AttributeGroup name=\"g\">"
					+ "<AttributeDescriptor name=\"a\"><Value><Text>x</Text></Value></AttributeDescriptor></AttributeGroup></Entity>");
			fail();
		}
		catch (IllegalStateException expected) {
		}
	}
}
