package com.ralnoro.entities;

import java.rmi.RemoteException;

/**
 * An entity: an attribute group that describes its attributes, and their current values.
 */
public interface EntityInterface {
	AttributeGroupInterface getAttributeGroup() throws RemoteException;

	Object getAttribute(String name) throws RemoteException;

	boolean containsAttributeNamed(String name) throws RemoteException;

	/**
	 * @return the value in AttributeTypeUtility.transformValueToSASFormat's form for its type, or
	 * defaultValue where the value is null.
	 */
	String getStringAttribute(String name, String defaultValue) throws RemoteException;
}
