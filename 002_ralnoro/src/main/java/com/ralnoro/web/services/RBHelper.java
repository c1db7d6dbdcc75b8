/*
 * Loads a resource bundle whose base name sits in the package of a given class; for OutputStreamer
 * the default is "com.ralnoro.web.services.Resources".
 */
package com.ralnoro.web.services;

import java.util.ResourceBundle;

public class RBHelper {
	
	public static final String DEFAULT_NAME = "Resources";
	
	public static ResourceBundle getBundle(Class<?> clazz, String resourceName) {
		String base = clazz.getPackage().getName();
		return ResourceBundle.getBundle(base + '.' + resourceName);
	}
	
	public static ResourceBundle getBundle(Class<?> clazz) {
		return getBundle(clazz, DEFAULT_NAME);
	}
}
