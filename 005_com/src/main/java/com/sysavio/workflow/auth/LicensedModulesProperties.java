/*
 * Reads comma-separated module lists from the licensedModules resource bundle, keyed by property
 * name.
 */
package com.sysavio.workflow.auth;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LicensedModulesProperties {
	
	private static final String BUNDLE_NAME = "com.sysavio.workflow.auth.licensedModules";
	/**
	 * The bundle is loaded once when the class initializes and is shared by both static methods.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	LicensedModulesProperties() {	
	}
	
	public static List<String> getModules(String propertyName) throws MissingResourceException {
		List<String> modules = new ArrayList<String>();
		// An unknown property name throws MissingResourceException.
		String modulesValue = RESOURCE_BUNDLE.getString(propertyName);
		String[] valueArray = modulesValue.split(",");
		String value;
		for (String item : valueArray) {
			value = item.trim();
			// Items are trimmed, and blanks and repeats are dropped with their first order kept;
			// for example, "a, b,,a" yields [a, b].
			if (value.length() > 0 && !modules.contains(value)) {
				modules.add(value);
			}			
		}
		return modules;
	}
	
	public static Enumeration<String> getKeys() {
		return RESOURCE_BUNDLE.getKeys();
	}

}
