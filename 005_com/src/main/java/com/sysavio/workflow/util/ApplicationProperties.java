package com.sysavio.workflow.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class provides methods for accessing application properties in memory. This class provides a singleton instance
 * to allow shared access.
 * 
 */
public class ApplicationProperties extends Properties
{

private static final long serialVersionUID = -2440412148987996833L;

/** Logger used for logging statements in this class */
private static final Logger logger = Logger.getLogger(ApplicationProperties.class);

/** Relative path to the properties file to be loaded */
private static final String PROPERTIES_FILE_PATH = "/application.properties";

private static final String URL_CONFIG_FILENAME = "url-config.xml";
 
/** 
 * The singleton instance of this class. Instance level access allows for property modification that can be shared with 
 * all objects that use this class.
 */
private static ApplicationProperties m_Instance;



/**
 * Private constructor used to load the properties file. 
 */
private ApplicationProperties()  throws InvalidPropertiesFormatException, IOException {
        // Order matters: createConfigPathFolder reads WorkflowApp.ConfigPath, which only exists
        // after loadProperties has run.
        loadProperties();
        createConfigPathFolder();
}


/**
 * Static getter for the singleton instance of this class.
 * 
 * @return The instance of this class.
 */
public static synchronized ApplicationProperties getInstance() throws InvalidPropertiesFormatException, IOException
{
    // Created lazily under the class lock. If construction throws, m_Instance stays null and the
    // next call tries the whole load again.
    if(m_Instance == null)
    {
        m_Instance = new ApplicationProperties();
    }
    return m_Instance;
}


/**
 * Method to handle loading the properties from the standard properties file.
 */
private void loadProperties() throws InvalidPropertiesFormatException, IOException {

  InputStream inStream = getClass().getResourceAsStream(PROPERTIES_FILE_PATH);

  // The bundled file is read as XML properties despite its name. loadFromXML closes the stream
  // when it returns.
  loadFromXML(inStream); //load properties from XML file

  //load additional properties from the URL config file
  //  using the config path specified in the application properties
  String configPath  = getProperty("WorkflowApp.ConfigPath");
  // If WorkflowApp.ConfigPath is unset, the parent is null and url-config.xml resolves against the
  // working directory.
  File urlConfigFile = new File(configPath, URL_CONFIG_FILENAME);
  Map<String, String> urlProperties = URLConfigReader.read(urlConfigFile);

  //add url properties to application properties
  for(String urlKey : urlProperties.keySet()) {
    // URL entries overwrite keys of the same name from the XML file, including
    // application.hostName.
    setProperty(urlKey, urlProperties.get(urlKey));
  }
}


/**
 * Only warns when the key is blank, so start-up continues. An existing folder is left as it is.
 */
private void createConfigPathFolder() {

  String configPath  = getProperty("WorkflowApp.ConfigPath");

  if(configPath==null || configPath.trim().length() == 0) {
    String msg = "The Workflow System configuration folder is not configured in the Application Properties"
                  + ", please enter a value for key: WorkflowApp.ConfigPath";
    logger.warn(msg);
    return;
  }



  File file = new File(configPath);

  try {
    if(!file.exists() && !file.mkdirs() && !file.isDirectory()) {
      logger.error("Failed to create the Workflow System configuration folder: " + file.getAbsolutePath());
    }
    else {
      logger.debug("The Workflow System configuration folder: " + file.getAbsolutePath() + " exists.");
    }
    
  }
  catch (Exception ex) {
    String msg = "Failed to create the Workflow System configuration folder: " + file.getAbsolutePath();
    logger.error(msg, ex);
  }

}

}
