package com.ralnoro.entities.edit.models.providers;

import org.w3c.dom.DocumentFragment;

/**
 * Handles the query of a DynamicValues configuration. The library's caller hands its handlers in,
 * keyed by the query element's name.
 */
public interface DynamicValuesHandlerInterface {
	/**
	 * @param query a fragment holding a copy of the query element
	 * @return the provider of the values, kept by the parsed configuration object
	 */
	Object handleDynamicValues(DocumentFragment query);
}
