package com.sysavio.neptune.configuration.settings.service;

import java.util.Map;

import javax.ejb.Local;

/**
 * An interface to the settings of the platform, kept by group.
 */
@Local
public interface ISettingsService {

	/**
	 * Retrieves the settings of a group.
	 * 
	 * @param group the name of the group, such as "com.sysavio.georedundancy".
	 * @return the settings of the group, by name.
	 */
	public Map<String, Object> getProperties(String group);
}
