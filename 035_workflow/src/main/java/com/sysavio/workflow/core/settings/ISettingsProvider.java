package com.sysavio.workflow.core.settings;

import java.util.Map;

/**
 * The ISettingsProvider provides an abstraction layer around an arbitrary (Key, Value) 
 * pair configuration storage system. Details are surrounded by the implementation, while the
 * users of this interface rely on a simple Java Map<String,String> for their configuration needs.
 * 
 */
public interface ISettingsProvider {
	/**
	 * Get settings as a Java Map<String, String>
	 * @param moduleName Name of Module for which settings are being requested
	 * @return Java Map<String, String> of key, values settings
	 */
	Map<String, String> getProperties(String moduleName);

	/**
	 * Same as getProperties() but return results as a String containing textual JSON representation
	 * @param moduleName Name of Module for which settings are being requested
	 * @return Settings in JSON format in a String value
	 */
	String getPropertiesAsJSON(String moduleName);

	/**
	 * Persist settings back to the data store. Select options will be updated, other options left alone
	 * @param moduleName Translated into ${moduleName}.xxx
	 * @param props A Java Map<String,String> with key (ex. "ftp.host") and value (ex. "10.50.1.22")
	 * @throws Exception On any I/O error
	 */
	void saveSettings(String moduleName, Map<String, String> props) throws Exception;
        /**
	 * Persist a single setting to the data source
	 * @param moduleName Translated into ${moduleName}.xxx
	 * @param key Fully qualified key name e.g. "ftp.host"
         * @param value String value, e.g. "10.50.1.22"
	 * @throws Exception On any I/O error
	 */
	void saveSingleSetting(String moduleName, String key, String value) throws Exception;
}
