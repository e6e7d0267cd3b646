package com.sysavio.workflow.webservice.filesubsystem;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Class to get the file property
 */
public final class IsilonFileManagerProperties {
	private static final Logger logger=Logger.getLogger(IsilonFileManagerProperties.class);
	private static String PROPERTIES_FILE="IsilonFileManager.properties";
	private static volatile Properties properties;
	private static final String TRUE="true";

	/**
	 * Method to get value for the property key
	 * @param key key for which value is required
	 * @return property value, empty if the key is not set
	 * @throws RuntimeException if the properties cannot be loaded
	 */
	public static String getProperty(String key)
	{
		try {
			if(properties==null)
				loadPreferences();
			// A missing key gives "" rather than null, so callers can concatenate values without
			// null checks.
			return ObjectUtils.toString(properties.get(key));
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Method to get Boolean value for the property key
	 * @param key key for which boolean value is required
	 * @return property value
	 */
	public static Boolean getBooleanProperty(String key)
	{
		// A missing key, or any value other than "true" in any letter case, gives false.
		return TRUE.equalsIgnoreCase(getProperty(key));
	}
	
	/**
	 * Method to load properties from file
	 * @throws Exception
	 */
    private static synchronized void loadPreferences() throws Exception
    {
		try {
			// The null check is repeated under the lock so that concurrent first callers load the
			// file only once.
			if (properties==null) {
				InputStream stream= IsilonFileManagerProperties.class.getResourceAsStream(constructPropertyFilePath());
				try {
					Properties loaded=new Properties();
					loaded.load(stream);
					properties=loaded;
				} finally {
					if (stream!=null)
						stream.close();
				}
			}
		} catch(Exception e) {
			logger.error("Load ResourceBundle of "+IsilonFileManager.class.getName()+" failed!");
			throw e;
		}
    }

    /**
     * Method to construct path to the property file
     * @return path
     */
    private static String constructPropertyFilePath()
    {
    	String pkgName=IsilonFileManagerProperties.class.getPackage().getName();
    	// For this package this gives "/com/sysavio/workflow/webservice/filesubsystem/". The
    	// leading "/" makes the resource path absolute on the classpath.
    	String filePath=("/"+pkgName.replaceAll("\\.","/")+"/");
    	return filePath+PROPERTIES_FILE;
    }

}
