package com.sysavio.neptune.infoprovider;

import java.util.Map;

/**
 * Provides named server-side settings (such as the entries of a properties file) to the UI.
 */
public interface IServerInfoProvider {

	/**
	 * @return the settings by name.
	 */
	public Map<String, String> getInfo();
}
