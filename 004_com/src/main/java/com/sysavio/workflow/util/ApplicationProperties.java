package com.sysavio.workflow.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class extends Properties and allows for loading the property keys and their values
 * from the application.properties file.
 */
public class ApplicationProperties extends Properties {

    private static final long serialVersionUID = -2440412148987996833L;
    private static final Logger logger = Logger.getLogger(ApplicationProperties.class);
    private static final String PROPERTIES_FILE_PATH = "/application.properties";
    /**
     * Set once under getInstance's lock and never replaced, so the properties file is read only
     * once per class loader.
     */
    private static ApplicationProperties m_Instance;
    
    /**
     * Private constructor for ensuring singleton behaviour through the use of the 
     * getInstance() method.  This will read in the properties file.
     * @throws InvalidPropertiesFormatException Thrown if the properties file is malformed.
     * @throws IOException Thrown if the specified properties file cannot be found.
     */
    private ApplicationProperties() throws InvalidPropertiesFormatException, IOException {
        // Loading must come first, because the folder path is taken from the loaded properties.
        loadProperties();        
        createConfigPathFolder();
    }
    
    /**
     * Retrieves the singleton ApplicationProperties object.
     * @return The global application ApplicationProperties object.
     */
    public static synchronized ApplicationProperties getInstance() 
    throws InvalidPropertiesFormatException, IOException {
        // If the constructor throws, m_Instance stays null and the next call retries the whole
        // load.
        if (m_Instance == null) {
            m_Instance = new ApplicationProperties();
        }
        return m_Instance;
    }
    
    /**
     * Loads the application.properties file stored/packaged in the jar.
     * @throws InvalidPropertiesFormatException Thrown if the properties file is malformed.
     * @throws IOException Thrown if the specified properties file cannot be found.
     */
    private void loadProperties() 
    throws InvalidPropertiesFormatException, IOException {
        InputStream inStream = this.getClass()
                                              .getResourceAsStream(PROPERTIES_FILE_PATH);
        // loadFromXML is used, so the file must be in the XML properties format, not key=value
        // text.
        loadFromXML(inStream);        
    }
    
    /**
     * Creates the Workflow System configuration file/template directory where all configuration
     * files/templates will be stored.  This is specified by:
     * ApplicationPropertyKeys.WFS_CONFIG_PATH
     */
    private void createConfigPathFolder() {
        // Retrieve the path of the configuration folder to create
        String configPath = getProperty(ApplicationPropertyKeys.WFS_CONFIG_PATH);
        
        // A missing or blank path only logs a warning. Construction still succeeds without a
        // folder.
        if ((configPath == null) || (configPath.trim().length() <= 0)) {
            String msg = "The Workflow System configuration folder is not configured "
                       + "in the Application Properties, please enter a value for key: "
                       + ApplicationPropertyKeys.WFS_CONFIG_PATH;
            logger.warn(msg);
            return;
        }
        
        File file = new File(configPath);
        
        try {
            // mkdirs also creates any missing parent folders. Failures here are logged and never
            // propagate out of the constructor.
            if (!file.exists() && !file.mkdirs() && !file.isDirectory()) {
                logger.error("Failed to create the Workflow System configuration folder: " 
                             + file.getAbsolutePath());
            } else {
                logger.debug("The Workflow System configuration folder: " 
                             + file.getAbsolutePath() + " exists.");
            }
        } catch (Exception ex) {
            String msg = "Failed to create the Workflow System configuration folder: " 
                       + file.getAbsolutePath();
            logger.error(msg, ex);
        }
    }
}
