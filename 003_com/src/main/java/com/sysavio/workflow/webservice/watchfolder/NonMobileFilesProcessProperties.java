package com.sysavio.workflow.webservice.watchfolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * Singleton class that has all the file and process related properties 
 * Uses java.util.Properties to store the properties
 * 
 * Only one instance of this class is created and 
 * it stays in memory for the entire lifetime of the application.
 *
 */
public class NonMobileFilesProcessProperties extends Properties{
  private static final long serialVersionUID = -2440412148987996833L;
  private static NonMobileFilesProcessProperties m_Instance;
  
  /**
   * Resolved by the class loader from the classpath root, so the path has no leading slash.
   */
  public final String PROPERTIES_FILE_PATH ="com/sysavio/workflow/webservice/watchfolder/nonMobileFilesProcess.properties";
   
  private NonMobileFilesProcessProperties(){
        super();
  }
   
  /**
   * Synchronized so only one thread creates and loads the instance. m_Instance is assigned after
   * loading, so if loadProperties throws, the next call loads again.
   */
  public static synchronized NonMobileFilesProcessProperties getInstance() throws InvalidPropertiesFormatException, IOException{
     if(m_Instance == null){
        //Create a new instance
        NonMobileFilesProcessProperties instance = new NonMobileFilesProcessProperties();
        instance.loadProperties();
        m_Instance = instance;
     }
         
     return m_Instance;
  }
   
  private void loadProperties() throws InvalidPropertiesFormatException, IOException{
    ClassLoader classLoader = this.getClass().getClassLoader();
    InputStream inStream = classLoader.getResourceAsStream(PROPERTIES_FILE_PATH);
    // The resource must be in the java.util.Properties XML format. loadFromXML closes the stream
    // when it is done.
    this.loadFromXML(inStream);
  }
   
}
