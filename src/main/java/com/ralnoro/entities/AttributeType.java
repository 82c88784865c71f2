package com.ralnoro.entities;

import java.sql.Types;

/**
 * An attribute type. A known SQL code and class name each fill in the other; a class outside the
 * table is JAVA_OBJECT.
 */
public class AttributeType implements AttributeTypeInterface {
	private static final int[] SQL_TYPES = { Types.VARCHAR, Types.DOUBLE, Types.FLOAT, Types.INTEGER, Types.BOOLEAN, Types.DATE, Types.OTHER };
	private static final String[] OBJECT_TYPES = { "java.lang.String", "java.lang.Double", "java.lang.Float", "java.lang.Integer", "java.lang.Boolean", "java.util.Date", "java.awt.Color" };

	private String name;
	private int sqlType;
	private String objectType;

	public AttributeType(String name, String objectType) {
		this.name = name;
		setType(objectType);
	}

	public AttributeType(String name, int sqlType) {
		this.name = name;
		this.sqlType = sqlType;
		for (int i = 0; i < SQL_TYPES.length; i++) {
			if (SQL_TYPES[i] == sqlType) {
				objectType = OBJECT_TYPES[i];
			}
		}
	}

	/**
	 * @param objectType the class name of the values
	 */
	public void setType(String objectType) {
		this.objectType = objectType;
		sqlType = Types.JAVA_OBJECT;
		for (int i = 0; i < OBJECT_TYPES.length; i++) {
			if (OBJECT_TYPES[i].equals(objectType)) {
				sqlType = SQL_TYPES[i];
			}
		}
	}

	public String getName() {
		return name;
	}

	public int getSQLType() {
		return sqlType;
	}

	public String getObjectType() {
		return objectType;
	}
}
