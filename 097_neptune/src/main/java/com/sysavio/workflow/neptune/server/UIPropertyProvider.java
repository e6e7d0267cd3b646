/*
 * Supplies UI-specific configuration as a string map by asking the configuration service for
 * ui.properties under the workflow directory and reading that file as properties. The service
 * lookup and the file read are repeated on every getInfo call, and this class caches nothing
 * between calls.
 */
package com.sysavio.workflow.neptune.server;

import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.infoprovider.IServerInfoProvider;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.neptune.util.PropertyFileReader;

import java.io.File;
import java.util.Map;

/**
 * Reads the properties file that stores UI-specific config values.
 */
public class UIPropertyProvider implements IServerInfoProvider {

	private static String CONFIG_DIR = "workflow";
	
	private static String CONFIG_FILE_NAME = "ui.properties";
	

	@Override
	public Map<String, String> getInfo() {
		IConfigurationService configReaderService = 
				InjectionUtil.injectInstance("cms/ConfigurationService/local", IConfigurationService.class);
		File uiConfig = configReaderService.getFile(CONFIG_DIR, CONFIG_FILE_NAME);
		return PropertyFileReader.readProperties(uiConfig);
	}

}
