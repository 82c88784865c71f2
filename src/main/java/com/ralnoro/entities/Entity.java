package com.ralnoro.entities;

import java.util.HashMap;
import java.util.Map;

public class Entity implements EntityInterface {
	private static final String ENTITY_KEY = "entityKey";

	private AttributeGroup group = new AttributeGroup();
	private HashMap values = new HashMap();

	public AttributeGroupInterface getAttributeGroup() {
		return group;
	}

	/**
	 * @return the map of current values, keyed by attribute name.
	 */
	public Map getDelegate() {
		return values;
	}

	public AttributeDescriptorInterface getAttributeDescriptor(String name) {
		return group.getAttributeDescriptor(name, true);
	}

	public Object getAttribute(String name) {
		return values.get(name);
	}

	public boolean containsAttributeNamed(String name) {
		return values.containsKey(name);
	}

	/**
	 * @throws AttributeSetException where the group has no descriptor of that name
	 */
	public void setAttribute(String name, Object value) throws AttributeSetException {
		if (getAttributeDescriptor(name) == null) {
			throw new AttributeSetException(name);
		}
		values.put(name, value);
	}

	public String getStringAttribute(String name, String defaultValue) {
		Object value = values.get(name);
		if (value == null) {
			return defaultValue;
		}
		return AttributeTypeUtility.transformValueToSASFormat(value, getAttributeDescriptor(name).getType());
	}

	/**
	 * Sets the value of the entityKey attribute, adding its descriptor where the group lacks it.
	 */
	public void setEntityKey(String key) {
		if (getAttributeDescriptor(ENTITY_KEY) == null) {
			group.addAttributeDescriptor(new AttributeDescriptor(ENTITY_KEY), -1);
		}
		values.put(ENTITY_KEY, key);
	}
}
