package com.ralnoro.entities;

/**
 * Thrown where a value is set on an attribute that the entity does not describe.
 */
public class AttributeSetException extends Exception {
	public AttributeSetException(String message) {
		super(message);
	}
}
