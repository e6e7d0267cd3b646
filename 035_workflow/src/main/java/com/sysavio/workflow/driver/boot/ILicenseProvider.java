/*
 * Supplies license settings; LIMIT_SETTING is the key the Activator reads as the process creation
 * limit.
 */
package com.sysavio.workflow.driver.boot;

import java.util.Properties;

public interface ILicenseProvider {
	String LIMIT_SETTING = "ingest.thruput";

	Properties getProperties() throws Exception;

	String getProperty(String name) throws Exception;
}
