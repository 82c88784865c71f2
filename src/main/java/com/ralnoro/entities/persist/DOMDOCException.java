package com.ralnoro.entities.persist;

/**
 * Thrown where an XML document is missing or does not parse.
 */
public class DOMDOCException extends RuntimeException {
	public DOMDOCException(String message) {
		super(message);
	}
}
