package com.ralnoro.util;

public class Classes {
	/**
	 * Loads a class by name through the given loader, else through the loader of the given
	 * class, else through Class.forName.
	 */
	public static Class loadClass(String name, ClassLoader loader, Class relativeTo) throws ClassNotFoundException {
		if (loader == null && relativeTo != null) {
			loader = relativeTo.getClassLoader();
		}
		if (loader != null) {
			return loader.loadClass(name);
		}
		return Class.forName(name);
	}
}
