/*
 * Looks up one setting per call, with no caching. A system property wins, then the classpath
 * properties file named after the resource. getIntegerPropertyWithDefaultValue then turns the text
 * into an int or falls back to the caller's default.
 */
package com.sysavio.workflow.device.mkio.utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings of one MK.IO resource: the system property "<resource>.<key>", else the key of the
 * classpath file "<resource>.properties", else the caller's default.
 */
public class MkioProperties {

	private static final Logger logger = Logger.getLogger(MkioProperties.class);

	private MkioProperties() {
	}

	/**
	 * For example, resource mkio-test and key token read the system property mkio-test.token
	 * first, then key token in mkio-test.properties; the result is null when neither has it.
	 */
	public static String getProperty(String resourceName, String key) {
		String value = System.getProperty(resourceName + "." + key);
		if (value != null) {
			return value;
		}
		InputStream in = MkioProperties.class.getClassLoader().getResourceAsStream(resourceName + ".properties");
		if (in == null) {
			// No properties file on the classpath means there is no value.
			return null;
		}
		try {
			Properties properties = new Properties();
			properties.load(in);
			return properties.getProperty(key);
		} catch (IOException e) {
			// A read failure is logged and treated as no value.
			logger.warn("Cannot read " + resourceName + ".properties: " + e.getMessage());
			return null;
		} finally {
			try {
				// A failure to close is ignored; any value has already been read by then.
				in.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * A missing or non-numeric value gives the default.
	 */
	public static int getIntegerPropertyWithDefaultValue(String resourceName, String key, int defaultValue) {
		String value = getProperty(resourceName, key);
		// A blank value counts as missing. " 30 " parses as 30 after trim, while "abc" logs a
		// warning and gives the default.
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			logger.warn("Setting " + key + " of " + resourceName + " is not a number: " + value);
			return defaultValue;
		}
	}
}
