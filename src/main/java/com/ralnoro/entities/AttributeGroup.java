/*
 * Keeps an entity's attribute descriptors in a list, ordered by position, and finds them by name
 * with a linear scan that returns the first match; names are not checked for duplicates on adding.
 */
package com.ralnoro.entities;

import java.util.ArrayList;
import java.util.List;

public class AttributeGroup implements AttributeGroupInterface {
	private String name;
	private boolean modifiable = true;
	private boolean visible = true;
	private List descriptors = new ArrayList();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	/**
	 * @param index the position among the descriptors; -1 appends
	 */
	public void addAttributeDescriptor(AttributeDescriptorInterface desc, int index) {
		if (index == -1) {
			descriptors.add(desc);
		}
		else {
			// Later descriptors shift up one; an index outside 0 to size throws
			// IndexOutOfBoundsException.
			descriptors.add(index, desc);
		}
	}

	public String[] getAttributeDescriptorNames(boolean recursive) {
		// recursive takes no part: the names come straight from the list, in its order.
		String[] names = new String[descriptors.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((AttributeDescriptorInterface) descriptors.get(i)).getName();
		}
		return names;
	}

	public AttributeDescriptorInterface getAttributeDescriptor(String name, boolean recursive) {
		for (int i = 0; i < descriptors.size(); i++) {
			AttributeDescriptorInterface desc = (AttributeDescriptorInterface) descriptors.get(i);
			if (desc.getName().equals(name)) {
				return desc;
			}
		}
		return null;
	}
}
