/*
 * Declares a store of string settings keyed by client id: saves take a whole map or one key and
 * may throw, reads return a map or a string.
 */
package com.sysavio.workflow.settings;

import java.util.Map;

public interface ISettingsProvider {
	void saveSettings(String clientId, Map<String,String> data) throws Exception;
	void saveSingleSetting(String clientId, String key, String value) throws Exception;
	Map<String,String> getProperties(String clientId);
	String getPropertiesAsJSON(String clientId);
}
