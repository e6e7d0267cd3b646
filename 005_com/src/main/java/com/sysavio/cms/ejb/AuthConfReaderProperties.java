package com.sysavio.cms.ejb;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * Singleton loaded lazily from an XML properties file on the classpath.
 */
public class AuthConfReaderProperties extends Properties
{
	private static final long serialVersionUID = -2440412148987996833L;
	
	private static AuthConfReaderProperties m_Instance;
	public final String PROPERTIES_FILE_PATH = "com/sysavio/cms/ejb/auth.properties";
	
	private AuthConfReaderProperties()
	{
		super();
	}

	/**
	 * m_Instance is assigned before loading, so after a failed load later calls return that
	 * instance without loading again.
	 */
	public static synchronized AuthConfReaderProperties getInstance() throws InvalidPropertiesFormatException, IOException
	{
		if (m_Instance == null)
		{
			m_Instance = new AuthConfReaderProperties();
			m_Instance.loadProperties();
		}
		
		return m_Instance;
	}
	
	private void loadProperties() throws InvalidPropertiesFormatException,IOException
	{
		InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE_PATH);
		// loadFromXML expects the Properties XML format; a missing resource gives a null stream,
		// and loading fails.
		this.loadFromXML(inStream);
	}
}
