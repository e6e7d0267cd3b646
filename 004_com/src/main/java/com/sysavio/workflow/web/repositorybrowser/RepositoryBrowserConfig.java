/*
 * Maps repository files to search URLs using settings read once from
 * repositorybrowser-config.properties, an XML-format properties file in the WorkflowApp.ConfigPath
 * directory. getInstance builds the single instance. Loading errors are logged rather than thrown,
 * which keeps whichever fields were already assigned. isLinkEnabled checks a directory against the
 * configured list, and getSearchURL turns a file name into an ID through a converter created on
 * first use, then appends it to the configured prefix.
 */
package com.sysavio.workflow.web.repositorybrowser;

import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.ExtensionClassLoaderUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class RepositoryBrowserConfig {

	private static final Logger logger = Logger.getLogger(RepositoryBrowserConfig.class);

	private static final String CONFIG_FILE = "repositorybrowser-config.properties";
	
	private static final String PROPERTY_URL_PREFIX = "urlPrefix";
	
	private static final String PROPERTY_FILENAME_TO_ID_CONVERTER = "converterClass";

	private static final String PROPERTY_DIRS = "directories";

	
	private static RepositoryBrowserConfig _instance;
	

	private String urlPrefix;
	
	private String converterClassName;
	
	/**
	 * Volatile so that the unlocked null check in getSearchURL sees a converter fully built by
	 * instantiateConverter in another thread.
	 */
	private volatile FileNameToIDConverter converter;

	private List<String> directories = new ArrayList<>();
	

	private RepositoryBrowserConfig() {
		try {
			loadConfiguration();
		} catch (Exception e) {
			logger.error("Configuration was not loaded properly. Search URLs will not be generated for repository browser files.", e);
		}
	}


	public static synchronized RepositoryBrowserConfig getInstance() {

		if (_instance == null) {
			_instance = new RepositoryBrowserConfig();
		}

		return _instance;
	}


	/**
	 * Gets the search URL for the specified file path. Note the full file path is required.
	 */
	public String getSearchURL(String filePath) throws Exception {
		logger.debug("File Path: " + filePath);

		// Only the part after the last separator reaches the converter: with '/' as the separator,
		// /repo/docs/A1.pdf gives A1.pdf. A path with no separator yields -1 here, so the whole
		// string is used.
		int fileSepLastIndex = filePath.lastIndexOf(File.separatorChar);
		String fileName = filePath.substring(fileSepLastIndex + 1);
		logger.debug("File Name: " + fileName);

		if (this.converter == null) {
			instantiateConverter();
		}

		String id = this.converter.convertToID(fileName);
		logger.debug("ID from converter: " + id);

		// A null ID from the converter means no URL is produced.
		if (id == null) {
			return null;
		}

		return this.urlPrefix + id;
	}


	public boolean isLinkEnabled(String directory) {
		// Lower-cased and stripped of one trailing separator so it has the same form that
		// getDirectories stores; /Repo/Docs/ therefore compares as /repo/docs.
		directory = directory.toLowerCase();

		if (directory.endsWith(File.separator)) {
			directory = directory.substring(0, directory.length() - 1);
		}

		for (String configDir : this.directories) {
			if (configDir.endsWith("*")) {
				configDir = configDir.substring(0, configDir.length() - 2); // Strip off the last two characters, '*' included

				if (directory.equals(configDir) || directory.startsWith(configDir + File.separator)) {
					logger.debug("Directory: " + directory + " | Link Enabled: true");
					return true;
				}
			} else if (directory.equals(configDir)) {
				logger.debug("Directory: " + directory + " | Link Enabled: true");
				return true;
			}
		}

		logger.debug("Directory: " + directory + " | Link Enabled: false");
		return false;
	}


	private void loadConfiguration() throws IOException {
		String dir = ApplicationProperties.getInstance().getProperty("WorkflowApp.ConfigPath");
		String filename = dir + System.getProperty("file.separator") + CONFIG_FILE;

		Properties props = new Properties();
		props.loadFromXML(new FileInputStream(new File(filename)));

		this.urlPrefix = props.getProperty(PROPERTY_URL_PREFIX);
		this.converterClassName = props.getProperty(PROPERTY_FILENAME_TO_ID_CONVERTER);
		// Assigned last, so if the directories property is absent the tokenizer throws and the
		// constructor logs it. The prefix and class name are kept, and the list stays empty.
		this.directories = getDirectories(props.getProperty(PROPERTY_DIRS));
	}


	private List<String> getDirectories(String dirList) {
		List<String> directories = new ArrayList<>();

		StringTokenizer st = new StringTokenizer(dirList, ",");
		while (st.hasMoreTokens()) {
			String directory = st.nextToken().trim().toLowerCase();

			if (directory.endsWith(File.separator)) {
				directory = directory.substring(0, directory.length() - 1);
			}
			logger.debug("Directory: " + directory);
			directories.add(directory);
		}

		return directories;
	}


	/**
	 * The second null check under the lock stops two threads that both saw null in getSearchURL
	 * from each creating a converter.
	 */
	private synchronized void instantiateConverter() throws Exception {
		if (this.converter == null) {
			this.converter = (FileNameToIDConverter) ExtensionClassLoaderUtil.loadClass(this.converterClassName).newInstance();
		}
	}

}
