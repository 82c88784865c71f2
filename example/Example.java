/*
 * Builds a Customer entity with three typed descriptors plus the entity key, writes it to XML text
 * and prints it, reads that text back into a new entity, then prints each attribute's value and
 * labels and the parsed enumeration of color's configuration XML. Each descriptor is added to the
 * group before its value is set, since Entity.setAttribute throws AttributeSetException for a name
 * the group does not describe.
 */
import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeGroup;
import com.ralnoro.entities.AttributeType;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.ConfigurationXMLPersistenceUtility;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.entities.persist.ParsedConfigurationXMLObject;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Writes an entity to XML, reads it back, and parses one attribute's configuration XML. */
public class Example {
	public static void main(String[] args) throws Exception {
		Entity entity = new Entity();
		// The cast reaches setName and addAttributeDescriptor, which AttributeGroupInterface
		// lacks.
		AttributeGroup group = (AttributeGroup) entity.getAttributeGroup();
		group.setName("Customer");
		// setEntityKey adds an entityKey descriptor itself, so in this entity's group it comes
		// first among the names, ahead of weight, city and color.
		entity.setEntityKey("C-1");

		AttributeDescriptor weight = new AttributeDescriptor("weight");
		// Types.DOUBLE fills in the class name java.lang.Double; the class-name constructor below
		// goes the other way, java.lang.String giving VARCHAR.
		weight.setType(new AttributeType("Double", Types.DOUBLE));
		group.addAttributeDescriptor(weight, -1);
		entity.setAttribute("weight", Double.valueOf(72.5));

		AttributeDescriptor city = new AttributeDescriptor("city");
		city.setType(new AttributeType("String", "java.lang.String"));
		city.setLabel(Locale.ENGLISH, "City");
		city.setLabel(Locale.FRENCH, "Ville");
		group.addAttributeDescriptor(city, -1);
		entity.setAttribute("city", "Paris");

		// LinkedHashMap keeps R before G as the map is handed to writeConfigurationXML.
		Map<String, String> colors = new LinkedHashMap<>();
		colors.put("R", "Red");
		colors.put("G", "Green");
		Map<String, Object> config = new HashMap<>();
		config.put(ConfigurationXMLPersistenceUtility.ENUMERATION, colors);
		AttributeDescriptor color = new AttributeDescriptor("color");
		color.setType(new AttributeType("String", Types.VARCHAR));
		color.setConfigurationXML(ConfigurationXMLPersistenceUtility.writeConfigurationXML(config));
		group.addAttributeDescriptor(color, -1);

		String xml = EntityPersistenceUtility.writeXMLToString(entity, true);
		System.out.println(xml);

		EntityInterface read = EntityPersistenceUtility.createEntityFromXML(xml);
		System.out.println("Read back:");
		for (String name : read.getAttributeGroup().getAttributeDescriptorNames(true)) {
			AttributeDescriptorInterface desc = read.getAttributeGroup().getAttributeDescriptor(name, true);
			System.out.println("  " + name + " = " + read.getAttribute(name) + ", labels " + desc.getLabels());
		}

		String readConfig = read.getAttributeGroup().getAttributeDescriptor("color", true).getConfigurationXML();
		ParsedConfigurationXMLObject parsed = ConfigurationXMLPersistenceUtility.createParsedConfigurationXMLObject(readConfig);
		System.out.println("Configuration XML of color, version " + parsed.getVersion() + ":");
		// A null locale asks for each value's label with no locale.
		System.out.println("  values " + parsed.getEnumerationValues() + ", labels " + parsed.getEnumerationValuesLabelsMap(null));
	}
}
