package com.sysavio.workflow.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class loads the application properties:
 * 		1. Values from the local properties XML resource
 * 		2. Install and configuration paths derived from the product directory system property
 * 		3. URL values from the url-config.xml file in the configuration folder
 * 
 */
public class ApplicationProperties extends Properties {
	private static final long serialVersionUID = -2440412148987996833L;

	private static final Logger logger = Logger.getLogger(ApplicationProperties.class);

	/**
	 * The leading slash resolves the resource from the classpath root, not from this class's
	 * package.
	 */
	private static final String PROPERTIES_FILE_PATH = "/application.properties";
	private static final String URL_CONFIG_FILENAME = "url-config.xml";
	private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir"; //$NON-NLS-1$
	private static final String WORKFLOW_FOLDER_NAME = "workflow"; //$NON-NLS-1$
	private static final String LIB_DIR = "lib"; //$NON-NLS-1$
	private static final String CONF_DIR = "conf"; //$NON-NLS-1$

	// Singleton instance
	private static ApplicationProperties m_Instance;

	/**
	 * Constructor
	 */
	private ApplicationProperties() throws InvalidPropertiesFormatException, IOException {

		try {

			// load the properties from Properties xml file
			loadProperties();

		} catch (IOException e) {
			// UnknownHostException is an IOException, so it gets an extra hint. Every IOException
			// is still rethrown, which leaves m_Instance null.
			if (e instanceof UnknownHostException) {
				logger.error("[Configuration Error] " + e.getMessage() + " /etc/hosts entry is missing");
			}

			throw e;
		}

		createConfigPathFolder();

	}

	/**
	 * getInstance method.
	 *
	 * @return instance of ApplicationProperties
	 */
	public static synchronized ApplicationProperties getInstance()
			throws InvalidPropertiesFormatException, IOException {

		// Synchronized so that only one instance is built. A failed construction leaves the field
		// null, and the next call tries again.
		if (m_Instance == null) {
			m_Instance = new ApplicationProperties();
		}
		return m_Instance;
	}

	// load the properties from xml file
	private void loadProperties() throws InvalidPropertiesFormatException, IOException {

		InputStream inStream = this.getClass().getResourceAsStream(PROPERTIES_FILE_PATH);
		// The XML values load first, so the path properties and url-config entries set below
		// replace any same-named keys from the file.
		loadFromXML(inStream);

		String dir = System.getProperty(PRODUCT_DIR);
		// If the product dir property is unset, concatenation produces paths that begin with
		// "null".
		String workflowroot = dir + File.separator + WORKFLOW_FOLDER_NAME;
		setProperty("install.dir", workflowroot);
		setProperty("clientClassesDirectory", workflowroot + File.separator + LIB_DIR);
		// Example: dir /opt/cms gives install.dir /opt/cms/workflow, clientClassesDirectory
		// /opt/cms/workflow/lib and config path /opt/cms/conf/workflow.
		String conf = dir + File.separator + CONF_DIR + File.separator + WORKFLOW_FOLDER_NAME;
		setProperty("WorkflowApp.ConfigPath", conf);

		// Load the configurable Url Path values
		File file = new File(conf, URL_CONFIG_FILENAME);
		Map<String, String> map = URLConfigReader.read(file);
		
		// Url entries are applied last, so they can override any key set above.
		for (String urlKey : map.keySet()) {
			setProperty(urlKey, map.get(urlKey));
		}

	}

	/**
	 * This will check if the config folder is available and if not it will create the folder.
	 *
	 */
	private void createConfigPathFolder() {
		String configPath = getProperty("WorkflowApp.ConfigPath");
		if (configPath != null && configPath.trim().length() > 0) {
			File file = new File(configPath);

			try {
				if (!file.exists() && !file.mkdirs() && !file.isDirectory()) {
					logger.error("Failed to create the Workflow System configuration folder: " + file.getAbsolutePath());
				} else {
					logger.debug("The Workflow System configuration folder: " + file.getAbsolutePath() + " exists.");
				}
			} catch (Exception ex) {
				String msg = "Failed to create the Workflow System configuration folder: " + file.getAbsolutePath();
				logger.error(msg, ex);
			}

		} else {
			String msg = "The Workflow System configuration folder is not configured in the Application Properties, please enter a value for key: "
					+ "WorkflowApp.ConfigPath";
			logger.warn(msg);
		}
	}

}
