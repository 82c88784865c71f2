package com.ralnoro.entities;

/**
 * The attribute descriptors of an entity, in the order they were added.
 */
public interface AttributeGroupInterface {
	String getName();

	boolean isModifiable();

	boolean isVisible();

	/**
	 * @param recursive whether subgroups count; a group here has none
	 */
	String[] getAttributeDescriptorNames(boolean recursive);

	/**
	 * @param recursive whether subgroups are searched; a group here has none
	 * @return the descriptor of that name, null for none.
	 */
	AttributeDescriptorInterface getAttributeDescriptor(String name, boolean recursive);
}
