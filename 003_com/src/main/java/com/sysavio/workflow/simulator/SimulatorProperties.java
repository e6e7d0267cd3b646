package com.sysavio.workflow.simulator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SimulatorProperties extends Properties {

  private static final long serialVersionUID = 1250813940377555788L;

  /**
   * Created lazily; access is guarded by the synchronized GetInstance.
   */
  private static SimulatorProperties singletonInstance = null;
  
  public static final String PROPERTIES_FILE_PATH = 
                               "SubSystemSimulator.properties.xml";
  
  private static Logger logger = Logger.getLogger(SimulatorProperties.class);
  
  private SimulatorProperties() {
    
  }
  
  /**
   * Get a SimulatorProperties instance. If one was not already created then
   * this method with load the properties.
   * @return A SimulatorProperties instance.
   * @throws InvalidPropertiesException Thrown if a SimulatorProperties
   *  cannot be created because it cannot be loaded.
   */
  public static synchronized SimulatorProperties GetInstance() 
    throws InvalidPropertiesException {
    
    if (singletonInstance == null) {
      
      // Assigned only after loading succeeds. If loadProperties throws, the instance stays unset and
      // later calls try loading again.
      SimulatorProperties instance = new SimulatorProperties();
      
      instance.loadProperties();
      singletonInstance = instance;
    }
    return singletonInstance;
  }
  
  // Load the properties from the default configuration file.
  private void loadProperties() throws InvalidPropertiesException {
    
    Exception propertiesException = null;
    String errorMessage = null;
    
    try {
    
      logger.info("Loading the Configuration Properties file: " 
                  + PROPERTIES_FILE_PATH);
      
      // Create an Input Stream from the Config file.
      InputStream inStream = new FileInputStream(PROPERTIES_FILE_PATH);
      loadFromXML(inStream);
      
      logger.info("Successfully loaded the Configuration Properties file.");
      
      // Use defaults for any optional properties.
      defaults = new Properties();
      defaults.setProperty(ConfigurationKeys.SIMULATOR_TITLE,
                           ConfigurationKeys.DEFAULT_TITLE);
  
      defaults.setProperty(ConfigurationKeys.MESSAGE_COUNT,
                           ConfigurationKeys.DEFAULT_MESSAGE_COUNT);
      
    } catch (FileNotFoundException ex) {
      
      propertiesException = ex;
      errorMessage = "Failed to find the Configuration File: "
                      + PROPERTIES_FILE_PATH;
      
    } catch (InvalidPropertiesFormatException ex) {
      
      propertiesException = ex;
      errorMessage = "The XML Configuration File: " + PROPERTIES_FILE_PATH 
                      + " has invalid format.";
    } catch (IOException ex) {
      
      propertiesException = ex;
      errorMessage = "Failed to read the Simulator Properties from the "
                      + "Configuration File: " + PROPERTIES_FILE_PATH;
      
    }
    
    // Every load failure surfaces as InvalidPropertiesException with the original exception as its
    // cause.
    if(propertiesException != null) {
      throw new InvalidPropertiesException(errorMessage, propertiesException);
    }
    
  }
  
}
