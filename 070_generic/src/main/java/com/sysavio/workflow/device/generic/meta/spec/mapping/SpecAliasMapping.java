/*
 * Provides one shared lookup from keys to alias strings read from a properties file. getInstance
 * creates the single instance lazily, and getProperty asks an inner loader, which supplies the
 * file location, for the loaded Properties.
 */
package com.sysavio.workflow.device.generic.meta.spec.mapping;

import com.ericsson.cms.prepack.common.util.ObjectLoadingException;
import com.ericsson.cms.prepack.common.util.PropertiesFileLoader;

import java.io.File;
import java.util.Properties;

public class SpecAliasMapping {
	
	private static String productDir = System.getProperty("com.sysavio.cms.product.dir");
	private static String resourcePath = "/workflow/plugins/subsystems/generic-metadata-parser/resources";
	/**
	 * Built once when the class loads, from the product directory system property plus the
	 * resource path, so changing that property later has no effect.
	 */
	private static String DEFAULT_PROPERTIES_PROPERTIES_FILE = productDir + resourcePath + "/properties/SpecAliasMapping.properties";
	
	private PropertiesFileLoader delegateLoader = new DelegatePropertiesLoder();
	private static SpecAliasMapping instance;

	private SpecAliasMapping(){
		
	}

	public static SpecAliasMapping getInstance() {
		// Locking on the class stops two threads from both seeing null and each creating an
		// instance.
		synchronized (SpecAliasMapping.class) {
			if (instance == null) {
				instance = new SpecAliasMapping();
			}
		}
		return instance;
	}

	public String getProperty(String name) {
		try {
			Properties pops = (Properties) delegateLoader.getObject();
			return pops.getProperty(name);
		} catch (ObjectLoadingException e) {
			// A load failure gives an empty string, while a missing key gives null from
			// Properties.getProperty.
			return "";
		}
	}

	private class DelegatePropertiesLoder extends PropertiesFileLoader {

		protected File getFile() {
			return new File(
					DEFAULT_PROPERTIES_PROPERTIES_FILE);
		}
	}
}
