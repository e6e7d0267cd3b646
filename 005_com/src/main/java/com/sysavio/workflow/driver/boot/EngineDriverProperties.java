package com.sysavio.workflow.driver.boot;

import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The Engine Driver Properties are set all together.
 * There are two possible behaviors which are by default serviced.
 * First, if the properties file does not exist, the Properties file is created.
 * Second, if the Properties file does exist, it is loaded.
 * In either case, the file contents will be the Property values that will be used.
 */
public class EngineDriverProperties extends Properties {
	
	private static final long serialVersionUID = 1991050875737707033L;

	/**
	 * The value of the engine driver property file name
	 */
	private static final String DRIVER_PROPERTIES_FILE = "engineDriver.properties";

	/**
	 * Properties file path
	 */
	private String filePath;
	
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(EngineDriverProperties.class);
	
	/**
	 * 	Creates the Engine Driver Properties File, if it does not already exist.
	 *  Otherwise, it loads the contents of the Engine Driver Properties File.
	 */
	public EngineDriverProperties() {
		// check if driver properties file exists already
		
		String configPath = null;
		
		// If the application properties cannot be read, configPath stays null and no file is read
		// or written.
		try {
			// read the configuration directory from the application properties
			ApplicationProperties appProps = ApplicationProperties.getInstance();
			configPath = appProps.getProperty("WorkflowApp.ConfigPath");
			
			if (configPath != null) {
				configPath = configPath.trim();				
			}

		} catch (IOException ioe) {
			String msg = "Cannot store: " + DRIVER_PROPERTIES_FILE + ", failed to read the " +
				"Application Properties and read value for key: " + "WorkflowApp.ConfigPath";
			logger.error(msg, ioe);
		}
		
        // A null or blank config path leaves filePath null and the property set empty, so
        // getProperty("driver.properties.file") returns null.
        if (configPath != null && configPath.length() > 0) {
            filePath = configPath + File.separator + DRIVER_PROPERTIES_FILE;
            File driverPropertiesFile = new File(filePath);
            
            logger.debug("The Driver Properties File: " + driverPropertiesFile.getAbsolutePath());
            
            // check for the default, if non-existent write out the default properties
			if (!driverPropertiesFile.exists()) {
				try {
	                // Nothing has been put yet, so the new file holds only the date comment that
	                // store writes.
	                save();
                } catch (Exception e) {
                	logger.error("Failed to write properties to the Engine Driver Properties file: " + getPropertiesFilePath(), e);
                }
			}
            else {
            	try {
            		// On a read failure, any entries loaded before the error remain, and missing
            		// keys return null.
            		load();
            	}
            	catch(Exception ex) {
            		logger.error("Failed to read any existing Engine Driver Properties file: " + getPropertiesFilePath()
            				+ ", using default property values.", ex);
            	}
            }
        }
	}
	
	/**
	 * This pseudo key is not stored in the map, so save() never writes it and key enumeration does
	 * not list it.
	 */
	@Override
    public String getProperty(String key) {
	    if ("driver.properties.file".equals(key))
	    	return filePath;
	    else
	    	return super.getProperty(key);
    }

	/**
	 * load the properties from the stored properties file
	 * @throws IOException
	 */
	private synchronized void load() throws IOException {
        InputStream inStream = null;
		try {
			inStream = new FileInputStream(new File(filePath));
			
			load(inStream);
		} finally {
            // Close errors are logged rather than thrown, so they cannot hide an exception raised
            // by load.
            if(inStream != null)
                try {
                	inStream.close();
                } catch(Exception ex) {
                    logger.warn("Failed to close the Engine Driver Properties File Stream.", ex);
                }
		}
	}
	
	/**
	 * Create (write out) the contents of the properties file to the properties file itself specified by "filePath"
	 * @throws IOException
	 */
	private synchronized void save() throws IOException {
        OutputStream out = null;
		try {
			out = new FileOutputStream(new File(filePath));
			store(out, null);
		} finally {
            // Close errors are logged rather than thrown, so they cannot hide an exception raised
            // by store.
            if(out != null)
                try {
                	out.close();
                } catch(Exception ex) {
                    logger.warn("Failed to close the Engine Driver Properties File Stream.", ex);
                }
		}
	}
	
	/**
	 * get the path to the properties file
	 * @return a string representation for the properties file
	 */
	private String getPropertiesFilePath() {
		return filePath;
	}
}
