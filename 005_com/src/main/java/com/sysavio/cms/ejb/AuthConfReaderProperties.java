/*
 * Holds a single, lazily created set of properties read from the XML resource named by
 * PROPERTIES_FILE_PATH. Callers get it through getInstance, which loads it once under a lock and
 * returns the same object on later calls.
 */
package com.sysavio.cms.ejb;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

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
	 * m_Instance is assigned only after a successful load, so a failed load is tried again on the
	 * next call.
	 */
	public static synchronized AuthConfReaderProperties getInstance() throws InvalidPropertiesFormatException, IOException
	{
		if (m_Instance == null)
		{
			AuthConfReaderProperties instance = new AuthConfReaderProperties();
			instance.loadProperties();
			m_Instance = instance;
		}
		
		return m_Instance;
	}
	
	private void loadProperties() throws InvalidPropertiesFormatException,IOException
	{
		// The resource is looked up through this class's class loader, so the path is taken from
		// the class path root, not from this package.
		InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE_PATH);
		this.loadFromXML(inStream);
	}
}
