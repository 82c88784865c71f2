package com.ralnoro.entities;

/**
 * The type of an attribute: a name, a java.sql.Types code and the class name of its values.
 */
public interface AttributeTypeInterface {
	String getName();

	int getSQLType();

	String getObjectType();
}
