/*
 * Converts an entity, with its attribute group and descriptors, into an XML string, and builds a
 * new Entity back from such a string. writeXMLToString reads the descriptor names once to find the
 * entityKey value for the root element. It reads them again to write each other descriptor's
 * flags, type, default and current values, locale-sensitive text, configuration XML, editors,
 * customizers and supplemental properties. createEntityFromXML uses the root element to pick a
 * parser: an Entity root is read according to its version attribute, and an "entities" root, or
 * text that fails to load, goes to createOldEntityFromXML. That method first moves raw
 * configuration XML out of attributes and into CDATA sections. Both directions share the element
 * names, the marker strings and the escaping tables, and the reader depends on the writer putting
 * the Type element before any value lists.
 */
package com.ralnoro.entities.persist;

import com.ralnoro.MissingValues;
import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeGroup;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.entities.AttributeType;
import com.ralnoro.entities.AttributeTypeInterface;
import com.ralnoro.entities.AttributeTypeUtility;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.util.Classes;
import com.ralnoro.util.Strings;
import com.ralnoro.util.transforms.MissingValuesToStringTransform;
import com.ralnoro.util.transforms.StringToMissingValuesTransform;

import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * This class provides utility methods used to write Entities to XML and create
 * Entities from XML.
 */
public class EntityPersistenceUtility
{
	/**
	 * Passed with each exception-message key, such as "missingNameAttr.ex.txt" or
	 * "localeParsing.ex.txt", in the getStringResource calls made while reading.
	 */
	public static final String RB_KEY = "EntityPersistenceUtility.";
	static final char[] ENTITYREF = { '&', '<', '>', '\"', '\'', '\n' };
	
	/**
	 * Written in place of a null default or current value, because an attribute value cannot hold
	 * null. The reader turns a defaultValue or currentValue equal to this marker back into null,
	 * so a real value spelled exactly this way also comes back as null.
	 */
	static final String NULL_STRING = "$$nullValue$$";
	
	/**
	 * Written in place of an empty locale-sensitive string. Serialized and parsed again, an empty
	 * Text element has no child node, and createLocaleSensitiveProperties reads only Text elements
	 * that have children. The marker lets "" survive the round trip, and the reader maps it back
	 * to "".
	 */
	static final String EMPTY_STRING = "$$emptyString$$";

    /**
     * Characters escaped in written values. Each entry pairs by index with xmlReplacements, so '&'
     * at index 0 becomes "&amp;". Both arrays are handed to Strings.replace together, so they must
     * keep the same length and order.
     */
    private static char[] xmlSpecial = { '&', '\"', '<', '>', '\''};
    private static String[] xmlReplacements = { "&amp;", "&quot;", "&lt;", "&gt;", "&apos;" };

	/**
	 * Element and attribute names shared by the writer and the reader. Changing one makes
	 * documents written before the change unreadable by createEntityFromXML.
	 */
	public static final String ATTRIBUTE_DESCRIPTOR = "AttributeDescriptor";
	public static final String ATTRIBUTE_GROUP = "AttributeGroup";
	public static final String ENTITY = "Entity";
	public static final String EDITOR = "Editor";
	public static final String TYPE = "Type";
	public static final String CUSTOMIZER = "Customizer";
	public static final String DESCRIPTION = "description";
	public static final String LABEL = "label";
	public static final String SMALL_ICON_URL = "smallIconURL";
	public static final String LARGE_ICON_URL = "largeIconURL";
	public static final String CONFIGURATION_XML = "ConfigurationXML";
	public static final String SUPPLEMENTAL_PROPERTY = "SupplementalProperty";
	public static final String VALUE = "Value";
	public static final String UNDERSCORE = "_";
	/**
	 * Private attribute names. VISIBLE and MODIFIABLE appear both on the AttributeGroup element
	 * and on every AttributeDescriptor element.
	 */
	private static final String VISIBLE = "visible";
	private static final String MODIFIABLE = "modifiable";
	private static final String EXPERT = "expert";
	private static final String ENTITY_KEY = "entityKey";
	private static final String REQUIRED = "required";
	private static final String DEFAULT_VALUE_SET = "attributeHasDefaultValueSet";
	private static final String DEFAULT_VALUE = "defaultValue";
	private static final String CURRENT_VALUE = "currentValue";
	private static final String CONTEXT = "context";
	private static final String SQLTYPE = "sqlType";
	private static final String CLASSNAME = "className";
	private static final String CLASSTYPE = "classType";
	private static final String PROPERTY = "property";
	/**
	 * Wrapper elements for list-valued defaults and current values. Their children are
	 * "DefaultValue" and "CurrentValue" elements, each holding one item in a "value" attribute.
	 */
	private static final String DEFAULT_VALUES = "DefaultValues";
	private static final String CURRENT_VALUES = "CurrentValues";


/**
 * Transforms an EntityInterface to an XML String where a default Version Number of 
 * "2.0" is used. Any MissingValues objects found in the Entity are converted
 * into their String representations.
 *
 * @param ei An EntityInterface object to write to an XML String.
 *
 * @return The XML String of the EntityInterface object.
 */
public static String writeXMLToString(EntityInterface ei)
{ 
	// Current values are left out and the output is indented.
	return writeXMLToString(ei, false, true, null);
}

/**
 * Transforms an EntityInterface to an XML String. Any MissingValues objects found in the Entity
 * are converted into their String representations.
 * @param ei An EntityInterface object to write to an XML String.
 * @param versionHolder If versionHolder is not null, the version written to the XML is
 * stored in it under the key "version".
 * @return The XML String of the EntityInterface object.
 */
public static String writeXMLToString(EntityInterface ei, Map versionHolder)
{
	// Current values are left out and the output is indented; the holder decides the starting
	// version.
	return writeXMLToString(ei, false, true, versionHolder);
}

/**
 * Transforms an EntityInterface to an XML String where a default Version Number of 
 * "2.0" is used. Any MissingValues objects found in the Entity are converted
 * into their String representations.
 *
 * @param ei An EntityInterface object to write to an XML String.
 * @param writeCurrentAttValues A boolean indicating whether the current values of the Entity should be written 
 * to the XML String.
 * @return The XML String of the EntityInterface object.
 */
public static String writeXMLToString(EntityInterface ei, boolean writeCurrentAttValues)
{
	// The output is indented, and no holder is passed.
	return writeXMLToString(ei, writeCurrentAttValues, true, null);
}

/**
 * Transforms an EntityInterface to an XML String. Any MissingValues objects found in the Entity
 * are converted into their String representations.
 *
 * @param ei An EntityInterface object to write to an XML String.
 * @param writeCurrentAttValues A boolean indicating whether the current values of the Entity should be written 
 * to the XML String.
 * @param versionHolder If versionHolder is not null, the version written to the XML is
 * stored in it under the key "version".
 *
 * @return The XML String of the EntityInterface object.
 */
public static String writeXMLToString(EntityInterface ei, boolean writeCurrentAttValues, Map versionHolder)
{
	// The output is indented.
	return writeXMLToString(ei, writeCurrentAttValues, true, versionHolder);
}

/**
 * Transforms an EntityInterface to an XML String where a default Version Number of 
 * "2.0" is used. Any MissingValues objects found in the Entity are converted
 * into their String representations.
 *
 * @param ai An EntityInterface object to write to an XML String.
 * @param writeCurrentAttValues A boolean indicating whether the current values of the Entity should be written 
 * to the XML String.
 * @param indent A boolean indicating whether the supplied String should be returned in an indented form.
 * @return The XML String of the EntityInterface object.
 */
public static String writeXMLToString(EntityInterface ai, boolean writeCurrentAttValues, boolean indent)
{
	// No version holder is passed, so the configuration XML cannot raise the version.
	return writeXMLToString(ai, writeCurrentAttValues, indent, null);
}

/**
 * Transforms an EntityInterface to an XML String. Version "2.0" is written when versionHolder
 * is null. Any MissingValues objects found in the Entity are converted into their String
 * representations.
 *
 * @param ei An EntityInterface object to write to an XML String.
 * @param writeCurrentAttValues A boolean indicating whether the current values of the Entity should be written 
 * to the XML String.
 * @param indent A boolean indicating whether the supplied String should be returned in an indented form.
 * @param versionHolder If versionHolder is not null, the version written to the XML is
 * stored in it under the key "version".
 *
 * @return The XML String of the EntityInterface object.
 */
public static String writeXMLToString(EntityInterface ei, boolean writeCurrentAttValues, boolean indent, Map versionHolder)
{
	
	Element eNode = null;
	
	// With no holder the document is labelled "2.0". With a holder it starts at
	// PersistenceUtil.version_9_1, and the descriptor loop may raise it to the latest supported
	// version when a descriptor's configuration XML already carries that version.
	String version = ( versionHolder == null ? "2.0" : PersistenceUtil.version_9_1);
	
    // Create DOMDoc to create output XML.
    DOMDoc doc = new DOMDoc();
    // writeDocument fills this writer at the end of the try block, and its text is the result.
    StringWriter stringWriter = new StringWriter();

    // Create a new DOMDoc in which to store the XML.
    doc.newDocument(false);
        
	// Create root Element. (EntityInterface)
	eNode = doc.createElement( EntityPersistenceUtility.ENTITY );
	// The Entity element is the document root, and everything else is written beneath it.
	doc.appendChild( eNode );
		
	// add version info to the element
	Attr attVersion = doc.createAttribute( "version" );
	// The version attribute is attached now, but its value is set only after the descriptor loop,
	// because writing configuration XML inside the loop can change version.
	eNode.setAttributeNode( attVersion );

	Attr attEntityKey = doc.createAttribute( ENTITY_KEY );
	// The key scan below fills this attribute. If no descriptor is named entityKey, no value is
	// set on it here.
	eNode.setAttributeNode( attEntityKey );

	// Write out the EntityInterface attributes to the DOMDoc.
	try
	{
		// One name array drives both the key scan and the descriptor loop, so both see the same
		// descriptors in the same order.
		String[] names = ei.getAttributeGroup().getAttributeDescriptorNames(true);
		for( int t = 0; t < names.length; t++ )
		{
			// The entity key goes on the root element rather than into a descriptor element. The
			// cast needs the entityKey value to be a String; any other type throws
			// ClassCastException.
			if( names[t].equals(ENTITY_KEY) )
			{
				attEntityKey.setValue( (String) ei.getAttribute( names[t]) );
				break;
			}
		}
		
		// Create the AttributeGroup element and add the AttributeDescriptors to the element.
		Element xmlGroup = doc.createElement( ATTRIBUTE_GROUP );
		// Only one AttributeGroup element is written. It carries the group's name, modifiable and
		// visible flags, followed by one AttributeDescriptor child for each name other than
		// entityKey.
		eNode.appendChild( xmlGroup );

		Attr name = doc.createAttribute( "name" );
		xmlGroup.setAttributeNode( name );
		AttributeGroupInterface group = ei.getAttributeGroup();
		name.setValue( group.getName() );
			
		Attr modifiable = doc.createAttribute( EntityPersistenceUtility.MODIFIABLE );
		xmlGroup.setAttributeNode( modifiable );
		// Flags are written as "true" or "false". The reader's new Boolean(String) gives true only
		// for "true", ignoring case, so any other text reads back as false.
		Boolean bModifiable = new Boolean(group.isModifiable());
		modifiable.setValue(bModifiable.toString());

		Attr visible = doc.createAttribute( EntityPersistenceUtility.VISIBLE );
		xmlGroup.setAttributeNode( visible );
		Boolean bVisible = new Boolean( group.isVisible() );
		visible.setValue( bVisible.toString() );

		for( int t = 0; t < names.length; t++ )
		{
			// The entityKey descriptor is skipped because its value already sits on the root
			// element, so the document holds no AttributeDescriptor named entityKey.
			if( !names[t].equals(ENTITY_KEY) )
			{
				Element xmlAttribute = doc.createElement( ATTRIBUTE_DESCRIPTOR );
				xmlGroup.appendChild( xmlAttribute );
				
				Attr attrName = doc.createAttribute( "name" );
				xmlAttribute.setAttributeNode( attrName );
				attrName.setValue( names[t] );
				
				// This descriptor is the source of every flag, value and child element written for
				// this name.
				AttributeDescriptorInterface thisDesc = group.getAttributeDescriptor(names[t], true);
			
				Attr expert = doc.createAttribute( EXPERT );
				xmlAttribute.setAttributeNode( expert );
				Boolean bExpert = new Boolean(thisDesc.isExpert());
				expert.setValue( bExpert.toString() );
						
				Attr attrMod = doc.createAttribute( MODIFIABLE );
				xmlAttribute.setAttributeNode( attrMod );
				Boolean bAttrMod = new Boolean(thisDesc.isModifiable());
				attrMod.setValue(bAttrMod.toString());
				
				Attr property = doc.createAttribute( PROPERTY );
				xmlAttribute.setAttributeNode( property );
				Boolean bProperty = new Boolean(thisDesc.isProperty());
				property.setValue( bProperty.toString() );
				
				Attr required = doc.createAttribute( EntityPersistenceUtility.REQUIRED );
				xmlAttribute.setAttributeNode( required );
				Boolean bRequired = new Boolean(thisDesc.isRequired());
				required.setValue( bRequired.toString() );
				
				Attr attVisible = doc.createAttribute( VISIBLE );
				xmlAttribute.setAttributeNode( attVisible );
				Boolean bAttrVisible = new Boolean(thisDesc.isVisible());
				attVisible.setValue(bAttrVisible.toString());
						
				Attr attDefaultValueSet = doc.createAttribute( DEFAULT_VALUE_SET );
				xmlAttribute.setAttributeNode( attDefaultValueSet );
				// The reader uses this flag to decide whether to apply the defaultValue attribute
				// and the DefaultValues list at all.
				Boolean bDefaultValueSet = new Boolean(thisDesc.isDefaultValueHasBeenSet());
				attDefaultValueSet.setValue(bDefaultValueSet.toString());
				
                AttributeTypeInterface type;
                // The Type element is written before any value elements. The reader calls
                // desc.getType() when it reaches DefaultValues or CurrentValues, so a Type written
                // after them would not take part in DOUBLE and FLOAT conversion. With no type, no
                // Type element is written.
                if( (type = thisDesc.getType()) != null ){
                    Element xmlType = doc.createElement( TYPE );
                    xmlAttribute.appendChild( xmlType );
                    
                    Attr attrTypeName = doc.createAttribute("name");
                    
                    String typeName = type.getName();
                    
                    if (typeName != null) {
                        // The type name is escaped through the xmlSpecial table, like every other
                        // piece of free text written in this method.
                        attrTypeName.setValue(Strings.replace(typeName, xmlSpecial, xmlReplacements));
                    }
                    
                    if( attrTypeName != null )
                        xmlType.setAttributeNode(attrTypeName);
                    else
                        xmlType.setAttributeNode(null);
                    
                    Attr attSQLType = doc.createAttribute( SQLTYPE );
                    xmlType.setAttributeNode( attSQLType );
                    // sqlType is written as the decimal java.sql.Types code; for example
                    // Types.DOUBLE becomes "8". The reader parses it back with new Integer.
                    Integer iSQLType = new Integer(type.getSQLType());
                    attSQLType.setValue(iSQLType.toString());
                    
					// The objectType attribute is attached even when the type reports no object
					// type. In that case no value is set on it here.
					String objectType = type.getObjectType();
					Attr attObjectType = doc.createAttribute( "objectType" );
					if( objectType != null )
						attObjectType.setValue( objectType );
					xmlType.setAttributeNode( attObjectType );                    			
                }
                
				// Defaults are written only when the descriptor says one was set. An unset default
				// leaves neither a defaultValue attribute nor a DefaultValues element.
				if (thisDesc.isDefaultValueHasBeenSet()) {
					Object defaultVal = thisDesc.getDefault();
					String valueString;
					// A null default is written as NULL_STRING so the reader can tell it apart
					// from a default that was never written.
					if( defaultVal == null ){
							Attr attValue = doc.createAttribute( DEFAULT_VALUE );
							xmlAttribute.setAttributeNode( attValue );
							attValue.setValue( NULL_STRING );
					}
					else if (defaultVal instanceof List) {
						int numMultiValuesDefaultVal = ((List) defaultVal).size();
						if (numMultiValuesDefaultVal > 0) {
							Element xmlValues = doc.createElement(DEFAULT_VALUES);
							xmlAttribute.appendChild(xmlValues);
							for (int i = 0; i < numMultiValuesDefaultVal; i++) {
								Element xmlValue = doc.createElement("DefaultValue");
								xmlValues.appendChild(xmlValue);
								Object obj = ((List)defaultVal).get(i);
								Attr attValue = doc.createAttribute( "value" );

								// Each item becomes text in one of three ways. MissingValues go
								// through MissingValuesToStringTransform, color-string and DATE
								// types go through transformValueToSASFormat, and everything else
								// uses toString. The reader reverses only the MissingValues case,
								// and only for DOUBLE and FLOAT types.
								if( obj instanceof MissingValues )
									valueString = (String) MissingValuesToStringTransform.defaultInstance.transform(obj);
								else if (AttributeTypeUtility.isColorStringClass(type))
									valueString = AttributeTypeUtility.transformValueToSASFormat(obj, type);
                                else if (type != null && type.getSQLType() == Types.DATE)
                                    valueString = AttributeTypeUtility.transformValueToSASFormat(obj, type);
                                else
                                    valueString = obj.toString();
                                xmlValue.setAttributeNode( attValue );
                                attValue.setValue( Strings.replace(valueString, xmlSpecial, xmlReplacements) );
							}
						}
					}
					else {
						// For a single default, color-string and DATE types take the descriptor's
						// own string form from getStringDefault rather than converting the value
						// here. The reader stores that string as written unless the type is DOUBLE
						// or FLOAT.
						if( defaultVal instanceof MissingValues )
							valueString = (String) MissingValuesToStringTransform.defaultInstance.transform(defaultVal);
						else if (AttributeTypeUtility.isColorStringClass(type))
							valueString = thisDesc.getStringDefault();
	                    else if (type != null && type.getSQLType() == Types.DATE)
							valueString = thisDesc.getStringDefault();
						else
							valueString = defaultVal.toString();
						Attr attValue = doc.createAttribute( DEFAULT_VALUE );
						xmlAttribute.setAttributeNode( attValue );
						attValue.setValue(  Strings.replace(valueString, xmlSpecial, xmlReplacements) );
					}
				}
	
				// Current values follow the same rules as defaults. They are written only when the
				// caller asks for them, and only for names the entity actually holds.
				if( writeCurrentAttValues ){
					if( ei.containsAttributeNamed( names[t] ) ){
						Object curAttValue = ei.getAttribute( names[t] );
						String curAttValueStr;
						// A null current value is written as NULL_STRING, and the reader sets null
						// on the entity for it.
						if( curAttValue == null ){
							Attr attValue = doc.createAttribute( CURRENT_VALUE );
							xmlAttribute.setAttributeNode( attValue );
							attValue.setValue( NULL_STRING );
						}
						else if (curAttValue instanceof List) {
							int numMultiValuesCurrentVal = ((List) curAttValue).size();
							if (numMultiValuesCurrentVal > 0) {
								Element xmlValues = doc.createElement(CURRENT_VALUES);
								xmlAttribute.appendChild(xmlValues);
								for (int i = 0; i < numMultiValuesCurrentVal; i++) {
									Element xmlValue = doc.createElement("CurrentValue");
									xmlValues.appendChild(xmlValue);
									Object obj = ((List)curAttValue).get(i);
									Attr attValue = doc.createAttribute( "value" );

									if( obj instanceof MissingValues )
										curAttValueStr = (String) MissingValuesToStringTransform.defaultInstance.transform(obj);
									else if (AttributeTypeUtility.isColorStringClass(type))
										curAttValueStr = AttributeTypeUtility.transformValueToSASFormat(obj, type);
                                    else if (type != null && type.getSQLType() == Types.DATE)
                                        curAttValueStr = AttributeTypeUtility.transformValueToSASFormat(obj, type);
                                    else
                                        curAttValueStr = obj.toString();
                                    xmlValue.setAttributeNode( attValue );
                                    attValue.setValue( Strings.replace(curAttValueStr, xmlSpecial, xmlReplacements) );
								}
							}							
						}
						else {
							
							// For color-string and DATE types the text comes from
							// getStringAttribute, with the descriptor's string default passed as
							// the second argument.
							if( curAttValue instanceof MissingValues )
								curAttValueStr = (String) MissingValuesToStringTransform.defaultInstance.transform(curAttValue);
							else if (AttributeTypeUtility.isColorStringClass(type))
								curAttValueStr = ei.getStringAttribute(names[t], thisDesc.getStringDefault());
	                        else if (type != null && type.getSQLType() == Types.DATE)
								curAttValueStr = ei.getStringAttribute(names[t], thisDesc.getStringDefault());
							else
								curAttValueStr = curAttValue.toString();
	                        
							Attr attValue = doc.createAttribute( CURRENT_VALUE );
							xmlAttribute.setAttributeNode( attValue );
							attValue.setValue(  Strings.replace(curAttValueStr, xmlSpecial, xmlReplacements) );
						}
					}
				}
			
			
				// Labels, descriptions and both icon URLs each go into a Value element named after
				// the property. writeLocaleSensitiveElement writes nothing for a null or empty
				// map.
				EntityPersistenceUtility.writeLocaleSensitiveElement(doc, xmlAttribute, LABEL, thisDesc.getLabels(), thisDesc);
				EntityPersistenceUtility.writeLocaleSensitiveElement(doc, xmlAttribute, DESCRIPTION, thisDesc.getDescriptions(), thisDesc);
				EntityPersistenceUtility.writeLocaleSensitiveElement(doc, xmlAttribute, SMALL_ICON_URL, thisDesc.getSmallIconURLs(), thisDesc);
				EntityPersistenceUtility.writeLocaleSensitiveElement(doc, xmlAttribute, LARGE_ICON_URL, thisDesc.getLargeIconURLs(), thisDesc);
	
				String config = thisDesc.getConfigurationXML();
	
				// The configuration XML is only written when it exists.
				if( config != null ){
					// The version can be raised only when the caller supplies a holder. If the
					// configuration XML parses and reports the latest supported version, that
					// version becomes the one for the whole document. Configuration XML that
					// throws DOMDOCException while parsing leaves the version unchanged and is
					// still written below.
					if( versionHolder != null ) {
						String latestSupportedVersion = PersistenceUtil.getLatestVersionNumber();
						if( !(version.equals(latestSupportedVersion))) {
							try {
								ParsedConfigurationXMLObject pcxmlo = ConfigurationXMLPersistenceUtility.createParsedConfigurationXMLObject(config);
								if( pcxmlo.getVersion().equals(latestSupportedVersion) )
									version = pcxmlo.getVersion();
							} catch(DOMDOCException de) {}
						}
					}
					
					Element configElem = doc.createElement( CONFIGURATION_XML );
					xmlAttribute.appendChild( configElem );
					// The configuration XML is stored as escaped text, not as CDATA. The reader
					// takes the first child of the ConfigurationXML element as its value.
					configElem.appendChild( doc.createTextNode( Strings.replace(config, xmlSpecial, xmlReplacements) ) );
				}
						
				// Write out the attribute editors with the AttributeDescriptor.
				Map editors = thisDesc.getAttributeEditors();
				if( editors != null ){
					Iterator keys = editors.keySet().iterator();
					Object key = null;
					while( keys.hasNext() ){
						key = keys.next();
						// Create and XML element for this Editor.
						Element editorElement = doc.createElement( EDITOR );
						xmlAttribute.appendChild( editorElement );
						
						// Set the Context for this Editor writing to XML.
						Attr context = doc.createAttribute( CONTEXT );
						context.setValue( (String) key );
						editorElement.setAttributeNode( context );
						
						// Set the className attribute for this Editor writing to XML.
						Attr className = doc.createAttribute( CLASSNAME );
						className.setValue( Strings.replace((String) editors.get(key), xmlSpecial, xmlReplacements) );
						editorElement.setAttributeNode( className );
					}
				}
				
				// Write out the attribute customizers with the AttributeDescriptor.
				editors = thisDesc.getAttributeCustomizers();
				if( editors != null ){
					Iterator keys = editors.keySet().iterator();
					Object key = null;
					while( keys.hasNext() ){
						key = keys.next();
						// Create and XML element for this Customizer.
						Element customizerElement = doc.createElement( CUSTOMIZER );
						xmlAttribute.appendChild( customizerElement );
						
						// Set the Context for this Customizer writing to XML.
						Attr context = doc.createAttribute( CONTEXT );
						context.setValue( (String) key );
						customizerElement.setAttributeNode( context );
						
						// Set the className attribute for this Customizer writing to XML.
						Attr className = doc.createAttribute( CLASSNAME );
						className.setValue( Strings.replace((String) editors.get(key), xmlSpecial, xmlReplacements) );
						customizerElement.setAttributeNode( className );
					}
				}
				
				// Write out supplemental properties with the AttributeDescriptor.
				editors = thisDesc.getSupplementalProperties();
				if( editors != null ){
					Iterator keys = editors.keySet().iterator();
					Object key = null;
					Object valueObj = null;
					String valueString = null;
					while( keys.hasNext() ){
						key = keys.next();
						
						// Create and XML element for this Supplemental Property.
						Element propertyElement = doc.createElement( SUPPLEMENTAL_PROPERTY );
						xmlAttribute.appendChild( propertyElement );
						
						// Set the name of this Property.
						Attr propName = doc.createAttribute( "name" );
						propertyElement.setAttributeNode( propName );
						propName.setValue( Strings.replace((String) key, xmlSpecial, xmlReplacements) );
						
                        valueObj = editors.get(key);

                        // A null value gets no classType attribute, and the reader then stores
                        // null under this name.
                        if( valueObj != null ){
	                        // Set the classType of this Property.
	                        Attr classType = doc.createAttribute( CLASSTYPE );
	                        propertyElement.setAttributeNode( classType );
	                        classType.setValue( valueObj.getClass().getName() );
                        }
                        
						Element valueElement = doc.createElement( VALUE );
						propertyElement.appendChild( valueElement );
						if( valueObj != null )
							valueElement.appendChild( doc.createTextNode( Strings.replace(valueObj.toString(), xmlSpecial, xmlReplacements) ) );
						else
							valueElement.appendChild( doc.createTextNode( (String)null ) );
					}
				}
			}
		}
		
		// The value is set only now because the descriptor loop may have raised the version while
		// writing configuration XML.
		attVersion.setValue( version );

		// Lets the caller learn which version label was written. That label may differ from the
		// starting version.
		if( versionHolder != null )
			versionHolder.put( "version", version );

		doc.writeDocument( stringWriter, true, indent );
	}
	catch( RemoteException re ){
		// RemoteException from the entity or group calls is wrapped unchecked, so callers of every
		// overload see an IllegalStateException with the RemoteException as its cause.
		throw new IllegalStateException(re);
	}
	
	return stringWriter.toString(); // Return the String object from the DOMDoc StringWriter.
}

/**
 * Writes one locale-to-string map as a Value element whose name attribute is elementName, with one
 * Text child per entry. For example, a label map {en_US -> "Name"} becomes a Value named "label"
 * holding a Text with xml:lang "en_US" and the text "Name". createLocaleSensitiveProperties reads
 * this shape back.
 */
protected static void writeLocaleSensitiveElement(DOMDoc doc, Element xmlElement, String elementName, Map localeLookup, AttributeDescriptorInterface desc){

    // A null or empty map writes no Value element, so on reading the descriptor keeps whatever
    // value it starts with for that property.
    if( localeLookup ==  null || localeLookup.size() <= 0 )
        return;

	Element xmlValue = doc.createElement( VALUE );
	xmlElement.appendChild(xmlValue);

    Attr attributeName = doc.createAttribute("name");
    xmlValue.setAttributeNode(attributeName);
	attributeName.setValue(elementName);
	
	Set keys = localeLookup.keySet();
			
	String lookupVal;
	Locale locale;
	Iterator it=keys.iterator();
	while (it.hasNext()) {
		// Keys must be Locale objects or null, and values must be Strings, or these casts throw
		// ClassCastException.
		locale = (Locale)it.next();
		lookupVal = (String) localeLookup.get(locale);
		// "" is swapped for EMPTY_STRING so that the Text element is not empty after
		// serialization.
		if (lookupVal != null && lookupVal.equals(""))
			lookupVal = EMPTY_STRING;
		// Create Text element for each text item.
		Element xmlText = doc.createElement("Text");
		xmlValue.appendChild(xmlText);
			
		// A null locale gets no xml:lang attribute, and on reading the setter then receives a null
		// locale, matching how the map was keyed.
		if( locale != null ){
			Attr attLang = doc.createAttribute("xml:lang");
			xmlText.setAttributeNode(attLang);
			// Locale.toString gives forms such as "en", "en_US", "_US" or "en__POSIX", which
			// parseLocaleItem splits back into a Locale.
			attLang.setValue(locale.toString());
		}
			
		if( lookupVal == null )
			xmlText.appendChild( doc.createTextNode( lookupVal ) );
		else
			xmlText.appendChild( doc.createTextNode( Strings.replace( lookupVal, xmlSpecial, xmlReplacements ) ) );
	}
}

/**
 * Creates an EntityInterface from the supplied XML String. This method reads the
 * version number and parses the XML accordingly.
 * 
 * @param xml The XML String containing the Entity.
 * @return The newly created EntityInterface object.
 */
public static EntityInterface createEntityFromXML(String xml)
{
	// Null or empty input gives null rather than an empty entity.
	if (xml == null || xml.length() == 0) return null;
		
	String version = null;
		
	//
	// read the version from the "Entity" element
	//
	DOMDoc doc = new DOMDoc();
	// Falls back to the "entities" parser both when the text fails to load and when the root
	// element is "entities". That parser loads the string again itself.
	if (!doc.loadDocument(new StringReader(xml), false) || doc.getDocumentElement().getTagName().equals("entities"))
		return createOldEntityFromXML(xml);
	
	Element node = doc.getDocumentElement();
		
	// A fresh Entity; all descriptors read below are added to its own attribute group.
	Entity ent = new Entity();
	AttributeGroup mainGroup = (AttributeGroup)ent.getAttributeGroup();


	// Any root other than Entity skips all parsing, and the new, empty Entity is returned.
	if (node.getTagName().equals(ENTITY)) {
		NamedNodeMap attList = node.getAttributes();
		if( attList.getLength() > 0 ){
			Node valueNode = attList.getNamedItem(ENTITY_KEY);
			ent.setEntityKey( valueNode.getNodeValue() );
			
			// With no version attribute, version stays null here.
			valueNode = attList.getNamedItem( "version" );
			if( valueNode != null )
				version = valueNode.getNodeValue();
		}
		
		// Parsing goes ahead for "1.0", "2.0" and any version that
		// PersistenceUtil.isValidVersionNumber accepts. For any other version the returned entity
		// carries only its key.
		if( version.equals("1.0") || version.equals("2.0") || PersistenceUtil.isValidVersionNumber(version) ){
			// Every AttributeGroup element sets name, modifiable and visible on the one mainGroup,
			// so with several groups the last one read wins.
			NodeList nameList = node.getElementsByTagName(ATTRIBUTE_GROUP);
			int grpLength = nameList.getLength();
				
			for (int tt = 0; tt < grpLength; tt++) {
				Node child = nameList.item(tt);
					
				if (child.hasAttributes()) {
					NamedNodeMap cAttr = child.getAttributes();
					Node vNode = cAttr.getNamedItem("name");
					
					if (vNode != null ){
						if( vNode.getNodeValue() != null )
								mainGroup.setName(vNode.getNodeValue());
						else
							mainGroup.setName(null);
					}
						
					vNode = cAttr.getNamedItem(MODIFIABLE );
					if (vNode != null)
						mainGroup.setModifiable(new Boolean(vNode.getNodeValue()));
						
					vNode = cAttr.getNamedItem(VISIBLE);
					if (vNode != null)
						mainGroup.setVisible(new Boolean(vNode.getNodeValue()));
				}
				

				// Now get the AttributeDescriptor elements.
				NodeList subNL = node.getElementsByTagName(ATTRIBUTE_DESCRIPTOR);
					
				int subLength = subNL.getLength();
		        

				for (int t = 0; t < subLength; t++) {
					// Create the new AttributeDescriptor object.
					AttributeDescriptor desc = new AttributeDescriptor();

	        		// State gathered while reading one descriptor's attributes and children. It is
	        		// applied only after all children are seen, so that the type and the default
	        		// flag are known by then.
	        		boolean  setCurrentValue = false;
	        		String   currentValueStr = null;
	        		String   defaultValueStr = null;
	        		ArrayList multiDefaultValue    = null;
	        		ArrayList multiCurrentValue    = null;

					Node descChild = subNL.item(t);
					NamedNodeMap cAttr = descChild.getAttributes();

					int numAttrs = cAttr.getLength();
		        
					// The defaultValue attribute is kept only if attributeHasDefaultValueSet was
					// already applied earlier in this loop. The result therefore depends on the
					// order in which the NamedNodeMap lists the attributes.
					for (int i = 0; i < numAttrs; i++ ) {
						Node tNode = cAttr.item(i);
						String nodeName = tNode.getNodeName();
						if( nodeName.equals("name") ){
							desc.setName( tNode.getNodeValue() );
						}
						else if( nodeName.equals(DEFAULT_VALUE_SET)){
							desc.setDefaultValueHasBeenSet(new Boolean(tNode.getNodeValue()));
						}
						else if( nodeName.equals(DEFAULT_VALUE) ){
							if( desc.isDefaultValueHasBeenSet() ){
								String defValString = tNode.getNodeValue();
								// A NULL_STRING default sets null now and leaves defaultValueStr
								// null, so the later default step sets null again or converts
								// null.
								if( defValString.equals( NULL_STRING )){
									desc.setDefault(null);
								}
								else
									defaultValueStr = defValString;
							}
						}
						else if( nodeName.equals(CURRENT_VALUE) ){
							// A currentValue attribute holds a single value; it is applied after
							// the descriptor is added to the group.
							setCurrentValue = true;
							currentValueStr = tNode.getNodeValue();
						}
						else if( nodeName.equals(EXPERT) ){
							desc.setExpert(new Boolean(tNode.getNodeValue()));
						}
						else if( nodeName.equals(MODIFIABLE) ){
							desc.setModifiable(new Boolean(tNode.getNodeValue()));
						}
						else if( nodeName.equals(PROPERTY) ){
							desc.setProperty(new Boolean(tNode.getNodeValue()));
						}
						else if( nodeName.equals(REQUIRED) ){
							desc.setRequired(new Boolean(tNode.getNodeValue()));
						}
						else if( nodeName.equals(VISIBLE) ){
							desc.setVisible(new Boolean(tNode.getNodeValue()));
						}
						else if( nodeName.equals(LABEL) ){
							// Locale-sensitive text given as an attribute is stored under a null
							// locale.
							desc.setLabel(null, tNode.getNodeValue());
						}
						else if( nodeName.equals(DESCRIPTION) ){
							desc.setDescription(null, tNode.getNodeValue());
						}
						else if( nodeName.equals(SMALL_ICON_URL) ){
							desc.setSmallIconURL(null, tNode.getNodeValue());
						}
						else if( nodeName.equals(LARGE_ICON_URL) ){
							desc.setLargeIconURL(null, tNode.getNodeValue());
						}
					}
				
					NodeList cList = descChild.getChildNodes();
					int chLength = cList.getLength();

					for( int j = 0; j < chLength; j++ ){  
						Node chItem = cList.item(j);
						String nodeName = chItem.getNodeName();
						// In "1.0" documents, locale-sensitive text sits in child elements named
						// label, description, smallIconURL and largeIconURL. Only the first text
						// is read, and it is stored under a null locale.
						if (version.equals("1.0")) {
							if( nodeName.equals( LABEL ) ){
								desc.setLabel(null, getValueForLocaleSensitiveItem(chItem));
							}
							else if( nodeName.equals( DESCRIPTION) ){
								desc.setDescription(null, getValueForLocaleSensitiveItem(chItem));
							}
							else if( nodeName.equals( SMALL_ICON_URL) ){
								desc.setSmallIconURL(null, getValueForLocaleSensitiveItem(chItem));
							}
							else if( nodeName.equals(LARGE_ICON_URL) ){
								desc.setLargeIconURL(null, getValueForLocaleSensitiveItem(chItem));
							}						
						}
						else if ((version.equals("2.0") || PersistenceUtil.isValidVersionNumber(version)) && nodeName.equals(VALUE)) {
							if (!chItem.hasAttributes()) {
								throw new IllegalStateException(RB.getStringResource(RB_KEY, "missingNameAttr.ex.txt"));
							}
							else {
								Node localeWrapper = chItem.getAttributes().getNamedItem("name");
								String name = localeWrapper.getNodeValue();
								EntityPersistenceUtility.createLocaleSensitiveProperties(chItem, name, desc);
							}
						}
						
						// An Editor or Customizer without a className attribute is ignored. A
						// missing context attribute passes null as the context.
						if( nodeName.equals( EDITOR ) ){
							NamedNodeMap custMap = null;
							if( chItem.hasAttributes() ){
								custMap = chItem.getAttributes();
								String context = null;
								Node classNameNode = null;
								Node contextNode = custMap.getNamedItem( CONTEXT );
								if( contextNode != null )
									context = contextNode.getNodeValue();
									
								classNameNode = custMap.getNamedItem( CLASSNAME );
								if( classNameNode != null )
									desc.setEditor(context, classNameNode.getNodeValue());
							}
						}
						else if( nodeName.equals( CUSTOMIZER ) ){
							NamedNodeMap custMap = null;
							if( chItem.hasAttributes() ){
								custMap = chItem.getAttributes();
								String context = null;
								Node classNameNode = null;
								Node contextNode = custMap.getNamedItem( CONTEXT );
								if( contextNode != null )
									context = contextNode.getNodeValue();
									
								classNameNode = custMap.getNamedItem( CLASSNAME );
								if( classNameNode != null )
									desc.setCustomizer(context, classNameNode.getNodeValue());
							}
						}
						else if( nodeName.equals( TYPE ) ){
							NamedNodeMap typeMap = null;
							if( chItem.hasAttributes() ){
								typeMap = chItem.getAttributes();
								String typeName = null;
								
                                Node typeNameNode = typeMap.getNamedItem( "name" );
                                if( typeNameNode != null )
                                    typeName = typeNameNode.getNodeValue();
                                   
								Node sqlTypeNode = typeMap.getNamedItem( SQLTYPE );
								if( sqlTypeNode != null ){
									int sqlT = new Integer( sqlTypeNode.getNodeValue() ).intValue();
									desc.setType( new AttributeType(typeName, sqlT));
								}
							}
						}
						else if( nodeName.equals(SUPPLEMENTAL_PROPERTY) ){
							NamedNodeMap propertyMap = null;
							if( chItem.hasAttributes() ){
								propertyMap = chItem.getAttributes();
								String name = null;
								
								Node properNameNode = propertyMap.getNamedItem( "name" );
								if( properNameNode != null )
									name =  properNameNode.getNodeValue();
									
								String classType = null;
								
								Node classTypeNode = propertyMap.getNamedItem( CLASSTYPE );
								if( classTypeNode != null )
									classType = classTypeNode.getNodeValue();
									
								String value = null;
								
								if( chItem.hasChildNodes() ){
									NodeList valueChildren = chItem.getChildNodes();
									if( valueChildren.getLength() > 0 ){
										Node valueNode = valueChildren.item(0);
										if( valueNode.hasChildNodes() )
											value = valueNode.getChildNodes().item(0).getNodeValue();
									}
								}
								
								// The value is rebuilt by calling classType's public constructor
								// that takes one String. If loading the class or calling the
								// constructor throws any exception, it is caught and the property
								// is left unset.
								if( classType != null ){
									Class[] parameterTypes = new Class[1];
									parameterTypes[0] = String.class;
									try{
										desc.setSupplementalProperty(name, Classes.loadClass(classType, null, null).getConstructor(parameterTypes).newInstance(value));
									}catch(Exception ce){
									}
								}
								else
									desc.setSupplementalProperty(name, null);
							}							
						}
						else if( nodeName.equals( CURRENT_VALUE ) ){
							NodeList mvChildren = null;
							if( chItem.hasChildNodes() ){
								mvChildren = chItem.getChildNodes();
								if( mvChildren.getLength() > 0 ){
									Node mvNode = mvChildren.item(0);
									if( mvNode.hasChildNodes() ){
										Node caseMV = mvNode.getChildNodes().item(0);
										setCurrentValue = true;
										currentValueStr = caseMV.getNodeValue();
									}
								}
							}
						}
						else if( nodeName.equals( DEFAULT_VALUE ) ){
							NodeList mvChildren = null;
							if( chItem.hasChildNodes() ){
								mvChildren = chItem.getChildNodes();
								if( mvChildren.getLength() > 0 ){
									Node mvNode = mvChildren.item(0);
									if( mvNode.hasChildNodes() )
										defaultValueStr = mvNode.getChildNodes().item(0).getNodeValue();
								}
							}
						}
						else if( nodeName.equals( DEFAULT_VALUES ) ){
							NodeList mvChildren = null;
							if( chItem.hasChildNodes() ){
								mvChildren = chItem.getChildNodes();
								int numMultiValues = mvChildren.getLength();
								if( numMultiValues > 0 ){
									multiDefaultValue = new ArrayList();
									// The type is looked up here, so a Type element must come
									// before DefaultValues, as writeXMLToString orders them, for
									// the conversion to apply.
									AttributeTypeInterface attrType = desc.getType();
									for (int k = 0; k < numMultiValues; k++) {
										Node mvNode = mvChildren.item(k);
										if( mvNode.hasAttributes() ){
											NamedNodeMap mvMap = mvNode.getAttributes();
											String value = null;
                                            Node valueNode = mvMap.getNamedItem("value");
                                            if( valueNode != null ){
	                                            value = valueNode.getNodeValue();
	                                            if (attrType != null) {
		                                            final int sqlType = attrType.getSQLType();
	                                            	switch (sqlType) {
		                                            	case Types.DOUBLE:
		                                            	case Types.FLOAT:
			                                            	multiDefaultValue.add(StringToMissingValuesTransform.defaultInstance.transform(value));
			                                            	break;
		                                            	default:
			                                            	multiDefaultValue.add(value);
			                                            	break;
	                                            	}
	                                            }
	                                            else {
	                                            	multiDefaultValue.add(value);
	                                            }
                                            }
										} else if (mvNode.hasChildNodes()) {
											String value = mvNode.getChildNodes().item(0).getNodeValue();
                                            if (attrType != null) {
	                                            final int sqlType = attrType.getSQLType();
	                                            switch (sqlType) {
	                                            	case Types.DOUBLE:
	                                            	case Types.FLOAT:
		                                            	multiDefaultValue.add(StringToMissingValuesTransform.defaultInstance.transform(value));
		                                            	break;
	                                            	default:
		                                            	multiDefaultValue.add(value);
		                                            	break;
	                                            }
											}
                                            else {
                                            	multiDefaultValue.add(value);
                                            }
										}
                                        
									}
								}
							}
						}
						else if( nodeName.equals( CURRENT_VALUES ) ){
							NodeList mvChildren = null;
							if( chItem.hasChildNodes() ){
								mvChildren = chItem.getChildNodes();
								int numMultiValues = mvChildren.getLength();
								if( numMultiValues > 0 ){
									multiCurrentValue = new ArrayList();
									AttributeTypeInterface attrType = desc.getType();
									for (int k = 0; k < numMultiValues; k++) {
										Node mvNode = mvChildren.item(k);
										if( mvNode.hasAttributes() ){
											NamedNodeMap mvMap = mvNode.getAttributes();
											String value = null;
                                            Node valueNode = mvMap.getNamedItem("value");
                                            if( valueNode != null ){
	                                            value = valueNode.getNodeValue();
	                                            if (attrType != null) {
		                                            final int sqlType = attrType.getSQLType();
	                                            	switch (sqlType) {
		                                            	case Types.DOUBLE:
		                                            	case Types.FLOAT:
			                                            	multiCurrentValue.add(StringToMissingValuesTransform.defaultInstance.transform(value));
			                                            	break;
		                                            	default:
			                                            	multiCurrentValue.add(value);
			                                            	break;
	                                            	}
	                                            }
	                                            else {
	                                            	multiCurrentValue.add(value);
	                                            }
                                            }
										}
										else if (mvNode.hasChildNodes()) {
											String value = mvNode.getChildNodes().item(0).getNodeValue();
                                            if (attrType != null) {
	                                            final int sqlType = attrType.getSQLType();
	                                            switch (sqlType) {
	                                            	case Types.DOUBLE:
	                                            	case Types.FLOAT:
		                                            	multiCurrentValue.add(StringToMissingValuesTransform.defaultInstance.transform(value));
		                                            	break;
	                                            	default:
		                                            	multiCurrentValue.add(value);
		                                            	break;
	                                            }
											}
                                            else {
                                            	multiCurrentValue.add(value);
                                            }
										}
                                        
                                        setCurrentValue = true;
									}
								}
							}
						}
						else if( nodeName.equals( CONFIGURATION_XML ) ){
							chItem = cList.item(j);
							if( chItem.hasChildNodes() ){
								NodeList configNL = cList.item(j).getChildNodes();
								if( configNL.getLength() > 0 ){
									Node caseCDATA = configNL.item(0);
									desc.setConfigurationXML(caseCDATA.getNodeValue());
								}
							}
						}
					}
	
					// The default is applied once all children are read. A list default wins;
					// otherwise defaultValueStr is used, converted through
					// StringToMissingValuesTransform for DOUBLE and FLOAT types. With the flag
					// unset, no default is applied even if values were read.
					if( desc.isDefaultValueHasBeenSet() ){
						if( multiDefaultValue != null )
							desc.setDefault(multiDefaultValue);
						else {
							AttributeTypeInterface type = desc.getType();
                                if (type != null) {
		                            final int sqlType = type.getSQLType();
                                    switch (sqlType) {
                                    	case Types.DOUBLE:
                                    		case Types.FLOAT:
                                    		desc.setDefault(StringToMissingValuesTransform.defaultInstance.transform(defaultValueStr));
                                    		break;
                                    	default:
                                    		desc.setDefault(defaultValueStr);
                                    		break;
                                    }
                                }
                                else {
                                	desc.setDefault(defaultValueStr);
                                }
						}
					}
	
					// Add the AttributeDescriptor object to the group.
					mainGroup.addAttributeDescriptor(desc, -1);
	
					// A NULL_STRING current value sets null on the entity. Any other value,
					// including a list, needs a type whose SQL code is not Types.NULL.
					if( setCurrentValue ){
						try{
							if( currentValueStr != null && currentValueStr.equals( NULL_STRING ) )
								ent.setAttribute(desc.getName(), null);
							else{
								AttributeTypeInterface aType = desc.getType();
								// Without a usable type, an IllegalArgumentException leaves this
								// method, because only AttributeSetException is caught below.
								if( aType == null || aType.getSQLType() == Types.NULL )
									throw new IllegalArgumentException(MessageFormat.format(RB.getStringResource(RB_KEY, "nullAttributeType.ex.txt"), new Object[]{currentValueStr}));
								else{
									if (multiCurrentValue != null)
										ent.setAttribute(desc.getName(), multiCurrentValue);
		                            else if (aType.getSQLType() == Types.DOUBLE || aType.getSQLType() == Types.FLOAT) {
		                            	Object tempValue = StringToMissingValuesTransform.defaultInstance.transform(currentValueStr);
		                            	ent.setAttribute(desc.getName(), AttributeTypeUtility.transformAttributeValue(tempValue, desc));
		                            }
		                            else {
		    							ent.setAttribute(desc.getName(), currentValueStr);
		                            }
								}
							}
						}catch(AttributeSetException ase){
						}
					}
				}  
			}

			return ent;
		        }
		}
	
	return ent;
}

/**
 * Returns the text under the item's first child. For an item shaped <label><x>Name</x></label> it
 * returns "Name". It returns null when the item has no children, and throws NullPointerException
 * when that first child has no child of its own.
 */
protected static String getValueForLocaleSensitiveItem(Node item){
	String returnValue = null;

	NodeList children = item.getChildNodes();
	if( children.getLength() > 0 )
		returnValue = children.item(0).getChildNodes().item(0).getNodeValue();
	
	return returnValue;
}

// Parses the older "entities" form of the attribute XML.
private static EntityInterface createOldEntityFromXML(String xml)
{
	Node node = null;
	Entity ent = new Entity();

	// Configuration XML stored raw inside an attribute value is first moved into CDATA sections,
	// so that the text can be loaded as XML.
	if (xml.indexOf("configurationXML=\"<?xml version=") > -1)
		xml = _fixBadConfigXML(xml);
		
	if (xml == null || xml.length() == 0) return null;
		
	DOMDoc doc = new DOMDoc();
	doc.loadDocument(new StringReader(xml), false);

	Element documentElement = doc.getDocumentElement();

	AttributeGroup mainGroup = (AttributeGroup)ent.getAttributeGroup();


	AttributeDescriptor desc = null;
	if (documentElement.getTagName().equals("entities")) {
		// "*" lists every descendant element in document order, so entity and entityAttribute
		// elements are found at any depth.
		NodeList documentNodes = documentElement.getElementsByTagName("*");
		int length = documentNodes.getLength();
		for (int t = 0; t < length; t++) {
			node = documentNodes.item(t);
			String nodeName = node.getNodeName();
			if( nodeName.equals("entity") ){
				NamedNodeMap attList = node.getAttributes();
				if( attList.getLength() > 0 ){
					// The key comes from the entity element's first attribute, whatever that
					// attribute is named.
					Node valueNode = attList.item(0);
					ent.setEntityKey( valueNode.getNodeValue() );
				}
			}
			else if( nodeName.equals("entityAttribute") ){
				if( node.hasAttributes() ){
					NamedNodeMap attrMap = node.getAttributes();
					Node valueNode = attrMap.getNamedItem("name");
					String attName = valueNode.getNodeValue();
					// An entityAttribute named entityKey supplies the key from its own entityKey
					// attribute instead of becoming a descriptor.
					if( !attName.equals("entityKey") ){
						desc = new AttributeDescriptor(attName);
						
						// A CDATA child holds the configuration XML.
						if( node.hasChildNodes() ){
							NodeList children = node.getChildNodes();
							int numChildren = children.getLength();
							for( int k = 0; k < numChildren; k++ ){
								Node kNode = children.item(k);
								if( kNode.getNodeType() == Node.CDATA_SECTION_NODE ){
									String configXML = kNode.getNodeValue();
									desc.setConfigurationXML(configXML);
								}
							}
						}
					
						int numAtts = attrMap.getLength();
						for( int i = 0; i < numAtts; i++ ){
							Node mNode = attrMap.item(i);
							String attr = mNode.getNodeName();
								
							// As in the newer reader, defaultValue is kept only if this flag was
							// applied earlier in the attribute order.
							if( attr.equals("attributeHasDefaultValueSet") ){
								desc.setDefaultValueHasBeenSet(new Boolean(mNode.getNodeValue()));
							}
							else if( attr.equals("expert") ){
								desc.setExpert(new Boolean(mNode.getNodeValue()));
							}
							else if( attr.equals("modifiable") ){
								desc.setModifiable(new Boolean(mNode.getNodeValue()));
							}
							else if( attr.equals("property") ){
								desc.setProperty(new Boolean(mNode.getNodeValue()));
							}
							else if( attr.equals("required") ){
								desc.setRequired(new Boolean(mNode.getNodeValue()));
							}
							else if( attr.equals("visible") ){
								desc.setVisible(new Boolean(mNode.getNodeValue()));
							}
							else if( attr.equals("configurationXML") ){
								desc.setConfigurationXML(mNode.getNodeValue());
							}
							else if( attr.equals("defaultValue") ){
								if( desc.isDefaultValueHasBeenSet() )
									desc.setDefault(mNode.getNodeValue());
							}
							else if( attr.equals("description") ){
								desc.setDescription( null, mNode.getNodeValue() );
							}
							else if( attr.equals("editorJava") ){
								// editorJava and editorServlet become editors under the contexts
								// "Java" and "Servlet".
								desc.setEditor("Java", mNode.getNodeValue());
							}
							else if( attr.equals("editorServlet") ){
								desc.setEditor("Servlet", mNode.getNodeValue());
							}
							else if( attr.equals("label") ){
								desc.setLabel( null, mNode.getNodeValue() );
							}
							else if( attr.equals("type") ){
								// The type starts as a String type, and setType then applies the
								// attribute's text to it.
								AttributeType type = new AttributeType("String", "java.lang.String");
								type.setType(mNode.getNodeValue());
								desc.setType(type);
							}
						}
										
						// add the AttributeDescriptor
						mainGroup.addAttributeDescriptor(desc, -1);
						// After the descriptor is added, its default is placed directly into the
						// entity's delegate map under the attribute name, so each attribute starts
						// at its default. The cast requires the delegate to be a HashMap.
						Object tempDefVal = ent.getAttributeDescriptor(attName).getDefault();
						((HashMap) ent.getDelegate()).put(attName, tempDefVal);
					}
					
					else
						ent.setEntityKey( attrMap.getNamedItem("entityKey").getNodeValue() );
				}
			}
		}
		
		return ent;
	}
	return ent;
}


/**
 * Moves configurationXML attribute values that hold unescaped XML into
 * CDATA sections of their entityAttribute elements.
 */
private static String _fixBadConfigXML(String xml)
{
	// Text before each match is copied to fixedXML unchanged. remainder holds the part still to be
	// scanned.
	String remainder = xml;
	String fixedXML = "";

	//this searches for the start of a configurationXML attribute
	int temp;
	while (-1 != (temp = remainder.indexOf("configurationXML=\"<?xml version="))) {
			fixedXML += remainder.substring(0, temp);
			remainder = remainder.substring(temp);
		
		//search for the end of the configuration XML
		int datEndIndex = remainder.indexOf("</Configuration>\"");
		if (datEndIndex == -1) 
			// could not find the end of the configuration XML
			break;

		// Offset 18 is the length of configurationXML=" (16 letters, '=' and the quote), so the
		// cut starts at "<?xml". datEndIndex + 16 ends just after "</Configuration>", which is 16
		// characters long, so the closing quote is left out of the CDATA.
		String CDtoInsert = "\n<![CDATA[" + remainder.substring(18, datEndIndex + 16) + "]]>\n";
		// Adding 17 also skips the closing quote, so the whole attribute disappears from the
		// element.
		remainder = remainder.substring(datEndIndex + 17);

		// Whichever marker comes first tells whether the element closes itself or has a separate
		// end tag. If neither is found, the loop stops.
		int endSecondary = remainder.indexOf("/>");
		int endPrimary = remainder.indexOf("</entityAttribute>");

		if (endSecondary == -1 && endPrimary == -1) {
			// could not find end marker for component
			// we are missing some info
			break;
		}
		else if (endSecondary != -1 && (endPrimary == -1 || endPrimary > endSecondary)) {
			// For a self-closing element, the text up to "/>" is kept, ">" opens the element, the
			// CDATA follows and "</entityAttribute" is added. remainder then starts at the old
			// ">", which completes the end tag. For example, <entityAttribute name="a"
			// configurationXML="<?xml …</Configuration>"/> becomes <entityAttribute name="a" >
			// followed by the CDATA and </entityAttribute>.
			fixedXML += remainder.substring(0, endSecondary) + ">" + CDtoInsert + "</entityAttribute";
			remainder = remainder.substring(endSecondary + 1);
		}
		else {
			// For an element with an end tag, the CDATA goes just before "</entityAttribute>", and
			// that tag stays in remainder to be copied on a later pass.
			fixedXML += remainder.substring(0, endPrimary) + CDtoInsert;
			remainder = remainder.substring(endPrimary);
		}
		
	}
	// After the last match, or when the loop stops early, the unscanned text is appended.
	if (remainder.length() > 0)
		fixedXML += remainder;
	return fixedXML;
}


/**
 * This method is used to determine if a given String contains any of the 
 * characters in ENTITYREF.
 */
private static boolean containsEntityRef(String xmlConfigString)
{
	boolean contains = false;
	for( int i = 0; i < EntityPersistenceUtility.ENTITYREF.length; i++ )
		if( xmlConfigString.indexOf(ENTITYREF[i]) != -1 ){
			contains = true;
			break;	
		}
	
	return contains;
}

/**
 * Reads each Text child of a Value element, turns its xml:lang value into a Locale (null when the
 * attribute is absent) and passes its text to the setter chosen by attrName. An unknown attrName
 * is read but sets nothing. A Text element without children is skipped, and one whose first child
 * has children of its own throws IllegalStateException.
 */
protected static void createLocaleSensitiveProperties(Node element, String attrName, AttributeDescriptorInterface desc)
{

	if( element.hasChildNodes() ){
		NodeList children = element.getChildNodes();
		Node attrNode = null;
		int numChildren = children.getLength();
		for( int k = 0; k < numChildren; k++ ){
			Node kNode = children.item(k);
			String childName = kNode.getNodeName();
			if( childName.equals( "Text" ) ){
				Locale locale = null;
				if( kNode.hasAttributes() ){
					attrNode = kNode.getAttributes().getNamedItem("xml:lang");
					if( attrNode != null ){
						String localeStr = attrNode.getNodeValue();
						if( localeStr == null )
							throw new IllegalStateException(RB.getStringResource(RB_KEY, "localeParsing.ex.txt"));
						else
							locale = EntityPersistenceUtility.parseLocaleItem(attrNode.getNodeValue());
					}
				}
				
										
				if( kNode.hasChildNodes() ){
					NodeList mvChildren = null;
					Node mvNode = null;
							
					mvChildren = kNode.getChildNodes();
					mvNode = mvChildren.item(0);
					if( !mvNode.hasChildNodes() ){
						String value = mvNode.getNodeValue();
						// EMPTY_STRING is turned back into "" here; the value throws
						// NullPointerException if the first child node has no value.
						if( value.equals(EMPTY_STRING) )
							value = "";
								
						if( attrName.equals(LABEL))
							desc.setLabel(locale, value);
										
						else if( attrName.equals(DESCRIPTION) )
							desc.setDescription(locale, value);
						
						else if( attrName.equals(SMALL_ICON_URL) )
							desc.setSmallIconURL(locale, value);

						else if( attrName.equals(LARGE_ICON_URL) )
							desc.setLargeIconURL(locale, value);
					}
					else
						throw new IllegalStateException(RB.getStringResource(RB_KEY, "missingNameAttr.ex.txt"));
				}
			}
		}
	}
}

    /**
     * Splits on "_" and keeps the separators as tokens, so the token count gives the shape. "en"
     * is 1 token and gives a language. "_US" is 2 and gives a country. "en_US" is 3 and gives
     * language and country. "en__POSIX" and "_US_WIN" are 4 and give a variant with a language or
     * a country. "en_US_WIN" is 5 and gives all three parts. Any other count returns null.
     */
    protected static Locale parseLocaleItem(String locData) {

		Locale theLocale = null;

		StringTokenizer localeTok = new StringTokenizer(locData, "_", true);
		int numTokens = localeTok.countTokens();
		if (numTokens == 1) {
			// this is language ONLY
			theLocale = new Locale((localeTok.nextToken()).trim());
		} else if (numTokens == 2) {
			// this is country ONLY
			for (int i = 0; i < numTokens; i++) {
				String aString = (localeTok.nextToken()).trim();

				// Of the two tokens, the one that is not "_" is the country.
				if (!aString.equals("_"))
					theLocale = new Locale("", aString);
			}
		} else if (numTokens == 3) {
			// language and country
			String language = null;
			for (int i = 0; i < numTokens; i++) {
				String aString = (localeTok.nextToken()).trim();

				// With three tokens the middle one is the separator, so token 0 is the language
				// and token 2 is the country.
				if (i == 0)
					language = aString;
				if (i == 2)
					theLocale = new Locale(language, aString);
			}
		} else if (numTokens == 4) {
			// either <language>__<variant> or _<country>_<variant>
			String language = null;
			// This is the index of the first real token: 0 when the text starts with a language, 1
			// when it starts with "_". The token at that index is stored in language even when it
			// is actually a country.
			int secondTokenIdx = 0;
			for (int i = 0; i < numTokens; i++) {
				String aString = (localeTok.nextToken()).trim();

				if (i == 0) {
					if (aString.equals("_")) // no language given
						secondTokenIdx = 1;
					else
						secondTokenIdx = 0;
				}
				if (i == secondTokenIdx) {
					if (secondTokenIdx == 1)
						language = aString;
					else
						language = aString;
				}

				// The fourth token is the variant. "en__POSIX" gives Locale("en", "", "POSIX"),
				// and "_US_WIN" gives Locale("", "US", "WIN").
				if (i == 3) {
					if (secondTokenIdx == 0)
						theLocale = new Locale(language, "", aString);
					else
						theLocale = new Locale("", language, aString);
				}
			}
		} else if (numTokens == 5) {
			// 1 case for this --> full locale
			String language = null;
			String country = null;
			for (int i = 0; i < numTokens; i++) {
				String aString = (localeTok.nextToken()).trim();

				if (i == 0)
					language = aString;
				if (i == 2)
					country = aString;
				// With five tokens, the separators sit at 1 and 3, so tokens 0, 2 and 4 are the
				// language, country and variant.
				if (i == 4)
					theLocale = new Locale(language, country, aString);
			}
		}
		return theLocale;
	}
	
}
