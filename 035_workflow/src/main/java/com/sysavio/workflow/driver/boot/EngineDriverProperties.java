/*
 * Holds the engine driver settings as a Properties table that fills itself on construction. It
 * loads from a settings plugin provider when SettingsPluginLoader yields one, otherwise from
 * engineDriver.properties in the WorkflowApp.ConfigPath directory. Every store overload routes to
 * save, which makes the same plugin-or-file choice again: the plugin path writes only
 * isDriverHalted, while the file path writes the whole table. The key driver.properties.file reads
 * back the file path, and XML storage is unsupported.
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
	public static final String PLUGIN_SETTINGS_PATH = "com.sysavio.workflow.application";

	/**
	 * Path of the backing file. It stays null on the plugin path or when no config path is known,
	 * and saveToFile then throws IOException.
	 */
	private String filePath;

	private static final Logger LOGGER = Logger.getLogger(EngineDriverProperties.class);

	public EngineDriverProperties() {
		SettingsPluginLoader settingsPluginLoader = new SettingsPluginLoader();
		ISettingsProvider provider = settingsPluginLoader.createSettingsProvider();
		
		if(provider != null)
			loadPropertiesFromPlugin(provider);
		else
			loadPropertiesFromFile();
	}
		
	/**
	 * Uses setDefaults without a path when the config path can't be read or is missing. Writes the
	 * defaults to a new file when none exists; otherwise loads the existing file and logs any read
	 * error.
	 */
	private void loadPropertiesFromFile() {
		// Figure out the application properties location.
		String configPath = null;
		try {
			ApplicationProperties properties = ApplicationProperties.getInstance();
			configPath = properties.getProperty("WorkflowApp.ConfigPath");

			if (configPath != null) {
				configPath = configPath.trim();
			}

		} catch (IOException ioe) {
			String msg = "Cannot store: " + DRIVER_PROPERTIES_FILE + ", failed to read the Application Properties and read value for key: WorkflowApp.ConfigPath";
            LOGGER.error(msg, ioe);
			setDefaults();
			return;
		}

		if (configPath == null) {
			LOGGER.error("Cannot store: " + DRIVER_PROPERTIES_FILE + ", no value in the Application Properties for key: WorkflowApp.ConfigPath");
			setDefaults();
			return;
		}

		// Build file path.
		filePath = configPath + File.separator + DRIVER_PROPERTIES_FILE;
		File driverPropertiesFile = new File(filePath);
        LOGGER.debug("The Driver Properties File: " + driverPropertiesFile.getAbsolutePath());

		if (!driverPropertiesFile.exists()) {
			try {			
				setDefaults();
				save();
			} 
			catch (Exception ex) {
				LOGGER.error("Failed to write properties to the Engine Driver Properties file: "
						+ getPropertiesFilePath(), ex);
			}
		} 
		else {
			try {
				load();
			}
			catch (Exception ex) {
				LOGGER.error("Failed to read any existing Engine Driver Properties file: "
							+ getPropertiesFilePath()	+ ", using default property values.", ex);
			}
		}
	}
	
	/**
	 * Copies every entry under PLUGIN_SETTINGS_PATH into this table; this path sets no defaults.
	 */
	private void loadPropertiesFromPlugin(ISettingsProvider provider){

		if(provider != null){
			Map <String,String> map = provider.getProperties(PLUGIN_SETTINGS_PATH);
			
			for(String key : map.keySet()){
				this.setProperty(key, map.get(key));
			}
		}	
	}
	
	
	/**
	 * Sets isDriverHalted and no.retry.on.recovery to false and log.level to ALL.
	 */
	private void setDefaults() {
		setProperty("isDriverHalted", "false");
		setProperty("no.retry.on.recovery", "false");
		setProperty("log.level", LogLevel.ALL.toString());
	}

	/**
	 * The key driver.properties.file returns filePath, which is null on the plugin path, instead
	 * of a stored entry.
	 */
	@Override
	public String getProperty(String key) {
		if ("driver.properties.file".equals(key)) {
			return filePath;
		}

		return super.getProperty(key);
	}

	/**
	 * No-argument save, used by the Activator after merging cluster values; the overrides below
	 * ignore their writer or stream and their comments, and also call save.
	 */
	public void store() throws IOException {
		save();
	}
	
	@Override
	public void store(Writer writer, String comments) throws IOException {
		save();
	}
	
	@Override
	public void store(OutputStream out, String comments) throws IOException {
		save();
	}

	@Override
	public synchronized void storeToXML(OutputStream os, String comment) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void storeToXML(OutputStream os, String comment, String encoding) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	private synchronized void load() throws IOException {
		InputStream inStream = null;

		try {
			inStream = new FileInputStream(new File(filePath));
			load(inStream);			
		}
		finally {
			if(inStream != null) {
				try { inStream.close(); }
				catch (Exception ex) {
					LOGGER.warn("Failed to close the Engine Driver Properties File Stream.", ex);
				}
			}
		}
	}
	

	/**
	 * Creates the settings provider again on each call, so it saves to the plugin whenever one is
	 * available at that moment, else to the file.
	 */
	private synchronized void save() throws IOException {
		LOGGER.debug("Saving properties");

		SettingsPluginLoader settingsPluginLoader = new SettingsPluginLoader();
		ISettingsProvider provider = settingsPluginLoader.createSettingsProvider();
		
		if(provider != null){
			LOGGER.debug("Saving " + this.getProperty("isDriverHalted"));
			 saveToPlugin(provider);
		}
		else
			saveToFile();
	}
	
	/**
	 * Writes only isDriverHalted; errors are logged, not thrown.
	 */
	private void saveToPlugin(ISettingsProvider provider){

		try{
			provider.saveSingleSetting(EngineDriverProperties.PLUGIN_SETTINGS_PATH, "isDriverHalted", this.getProperty("isDriverHalted"));
			LOGGER.debug("Saved " + this.getProperty("isDriverHalted"));
		}
		catch (Exception e){
			LOGGER.error("Error updating setting: " +"isDriverHalted" + "=" + this.getProperty("isDriverHalted"), e);
		}
	}
	
	private void saveToFile() throws FileNotFoundException, IOException{
		OutputStream out = null;
		
		if (filePath == null) {
			throw new IOException("No path is known for " + DRIVER_PROPERTIES_FILE + ", cannot save.");
		}

		try {
			out = new FileOutputStream(new File(filePath));
			// Calls the superclass store directly, because this class's own overrides would call
			// save again and recurse.
			super.store(out, null);
		} 
		finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
					LOGGER.warn("Failed to close the Engine Driver Properties File Stream.", ex);
				}
			}
		}
	}

	private String getPropertiesFilePath() {
		return filePath;
	}
}
