/*
 * Holds the engine driver's settings as a Properties table. At construction the table is filled
 * from a settings plugin when SettingsPluginLoader yields a provider, and otherwise from
 * engineDriver.properties in the configured directory. Reads go through the overridden
 * getProperty, which also answers with the file's location. Every store overload leads into save,
 * which asks for a provider again: with one, only isDriverHalted is written to it; without one,
 * the whole table is written to the file. XML output is refused.
 */
package com.sysavio.workflow.driver.boot;

import com.sysavio.workflow.core.LogLevel;
import com.sysavio.workflow.core.settings.ISettingsProvider;
import com.sysavio.workflow.core.settings.SettingsPluginLoader;
import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class EngineDriverProperties extends Properties {

	private static final long serialVersionUID = 1991050875737707033L;
	private static final String DRIVER_PROPERTIES_FILE = "engineDriver.properties";
	/**
	 * Settings path under which the plugin provider's entries are read and isDriverHalted is
	 * written.
	 */
	public static final String PLUGIN_SETTINGS_PATH = "com.sysavio.workflow.application";
	
	/**
	 * Full path of engineDriver.properties; it stays null when settings came from the plugin or no
	 * config path was found, and saveToFile then refuses to write.
	 */
	private String filePath;
	private static final Logger logger = Logger.getLogger(EngineDriverProperties.class);
	
	/**
	 * The provider is looked up once here; on the plugin path setDefaults is not called, so only
	 * keys the provider returns are present.
	 */
	public EngineDriverProperties() {
		SettingsPluginLoader settingsPluginLoader = new SettingsPluginLoader();
		ISettingsProvider provider = settingsPluginLoader.createSettingsProvider();
		if(provider != null) {
			loadPropertiesFromPlugin(provider);
		} else {
			loadPropertiesFromFile();
		}
	}

	/**
	 * Resolves the file from the WorkflowApp.ConfigPath application property and either creates it
	 * with defaults or reads it; when the property cannot be read or is absent, only defaults are
	 * set and filePath stays null.
	 */
	private void loadPropertiesFromFile() {

	    String configPath = null;
        try
        {
            ApplicationProperties properties    =   ApplicationProperties.getInstance();
            configPath                          =   properties.getProperty("WorkflowApp.ConfigPath");
            if(configPath   !=   null)
            {
                // Trimmed so stray whitespace does not end up in the file path.
                configPath  =   configPath.trim();
            }
        }
        catch (IOException ioe)
        {
            String msg = "Cannot store: " + DRIVER_PROPERTIES_FILE + ", failed to read the Application Properties and read value for key: WorkflowApp.ConfigPath";
            logger.error(msg, ioe);
            setDefaults();
            return;
        }
        if (configPath == null)
        {
            logger.error("Cannot store: " + DRIVER_PROPERTIES_FILE + ", no value in the Application Properties for key: WorkflowApp.ConfigPath");
            setDefaults();
            return;
        }
        // For example a config path of "/opt/wf/conf " is trimmed and becomes
        // "/opt/wf/conf/engineDriver.properties" where the separator is "/".
        filePath    = configPath + File.separator + DRIVER_PROPERTIES_FILE;
        File driverPropertiesFile = new File(filePath);
        logger.debug("The Driver Properties File: " + driverPropertiesFile.getAbsolutePath());			

		// if the file does not exist, this is likely our first time starting so save properties to file with default values
		if (!driverPropertiesFile.exists()) {
			try {
				setDefaults();
				// save asks for a provider again and, when none is found, writes the defaults to
				// filePath; a failure is only logged and the defaults stay in memory.
				save(); // create the file and set Engine Driver Properties File with defaults
			}
			catch (Exception ex) {
				logger.error("Failed to write properties to the Engine Driver Properties file: " + getPropertiesFilePath(), ex);
			}
		}
		else { // if the file exists read properties from it
			try {
				// Entries read from the file are added to this table; a read failure is only
				// logged.
				load();
			}
			catch (Exception ex) {
				logger.error("Failed to read any existing Engine Driver Properties file: " + getPropertiesFilePath() + ", using default property values.", ex);
			}
		}
		
	}
	
	/**
	 * Copies every entry the provider returns for PLUGIN_SETTINGS_PATH into this table, replacing
	 * values for the same keys.
	 */
	private void loadPropertiesFromPlugin(ISettingsProvider provider) {
		
		if(provider != null) {
			Map<String, String> map = provider.getProperties(PLUGIN_SETTINGS_PATH);
			for(String key : map.keySet()) {
				this.setProperty(key, map.get(key));
			}
		}
	}
	
	/**
	 * Values used on first start or when the config path is unavailable; all are strings, as
	 * Properties requires.
	 */
	private void setDefaults() {
		this.setProperty("isDriverHalted", "false");
		this.setProperty("no.retry.on.recovery", "false");	      
		this.setProperty("log.level", LogLevel.ALL.toString());	// default value we expect to see the logs
		this.setProperty("history.resourceEvent.retention.days", "7");	// default value for how long to retain resource events for
	}

	/**
	 * This is overriding Properties.getProperty
	 * 
	 * In particular is checks the property: driver.properties.file
	 * and returns the value for the location of this file (engineDriver.properties)
	 * 
	 * @param key the Property Name to check
	 * 
	 * @return For the "driver.properties.file" it returns the location of the engineDriver.properties file
	 */
	@Override
	public String getProperty(String key) {
		// if key is one of our special custom ones deal with that otherwise treat it as usual
		if("driver.properties.file".equals(key)) {
			// Null when settings came from the plugin or no config path was available.
			return filePath;
		}
		else {
			return super.getProperty(key);
		}
	}

	/**
	 * Public way to persist changes, as HistoryLoggingManager does after copying the master's
	 * values in; it delegates to save.
	 */
	public void store() throws IOException {
		save();
	}
	
	/**
	 * The writer and comments are not used; output goes wherever save sends it.
	 */
	@Override
	public void store(Writer writer, String comments) throws IOException {
		save();
	}

	@Override
	public void store(OutputStream out, String comments) throws IOException {
		save();
	}
	
	/**
	 * XML output is not supported for this table.
	 */
	@Override
	public synchronized void storeToXML(OutputStream os, String comment) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void storeToXML(OutputStream os, String comment, String encoding) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/*
	 * Private Methods
	 */

	private synchronized void load() throws IOException {

		// Reads filePath into this table through Properties.load, merging with entries already
		// present; a failure to close the stream is logged, not thrown.
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(new File(filePath));
			this.load(inStream);
		}
		finally {
			if (inStream != null) {
				try {
					inStream.close();
				}
				catch (Exception ex) {
					logger.warn("Failed to close the Engine Driver Properties File Stream.", ex);
				}
			}
		}
	}

	/**
	 * The target is chosen on each call, so a provider found now receives the save even if the
	 * values came from the file.
	 */
	private synchronized void save() throws IOException {
		logger.debug("Saving properties");
		SettingsPluginLoader settingsPluginLoader = new SettingsPluginLoader();
		ISettingsProvider provider = settingsPluginLoader.createSettingsProvider();
		if(provider != null) {
			logger.debug("Saving " + getProperty("isDriverHalted"));			
			saveToPlugin(provider);
		} else {
			saveToFile();
		}

	}
	
	/**
	 * Only isDriverHalted is sent to the provider; other keys changed in memory are not saved
	 * there, and any failure is logged rather than thrown.
	 */
	private void saveToPlugin(ISettingsProvider provider) {
		try {
			provider.saveSingleSetting(PLUGIN_SETTINGS_PATH, "isDriverHalted", getProperty("isDriverHalted"));
			logger.debug("Saved " + getProperty("isDriverHalted"));			
		} catch (Exception e) {
			logger.error("Error updating setting: isDriverHalted=" + getProperty("isDriverHalted"), e);
		}
	}
	
	/**
	 * Writes every entry to filePath, replacing the file's previous contents.
	 */
	private void saveToFile() throws FileNotFoundException, IOException {
		OutputStream out = null;
		if (filePath == null) {
			throw new IOException("No path is known for " + DRIVER_PROPERTIES_FILE + ", cannot save.");
		}
		try {
			out = new FileOutputStream(new File(filePath));
			// super.store is needed because this class's store overloads delegate to save, which
			// would lead back here.
			super.store(out, null);
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception ex) {
					logger.warn("Failed to close the Engine Driver Properties File Stream.", ex);
				}
			}
		}	
	}
	
	/**
	 * May be null; used only in log messages.
	 */
	private String getPropertiesFilePath() {
		return this.filePath;
	}
}
