package com.sysavio.workflow.web.util;

import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.util.InjectionUtil;

import java.io.File;

/**
 * Helper class to obtain the search page configuration file.
 */
public class PageConfigHelper {

	/** The page configuration XML file. */
	private static String PAGE_CONFIG_FILE = "search-page-config.xml";

    private static final String WORKFLOW_CONFIG_DIR = "workflow";

	/**
	 * Looks up the configuration service on every call and resolves the file inside the workflow
	 * configuration directory.
	 */
	public static File getPageConfigFile() {
		IConfigurationService configReaderService = (IConfigurationService)InjectionUtil.injectInstance("cms/ConfigurationService/local", IConfigurationService.class);
		return configReaderService.getFile(WORKFLOW_CONFIG_DIR,PAGE_CONFIG_FILE);
    }
}
