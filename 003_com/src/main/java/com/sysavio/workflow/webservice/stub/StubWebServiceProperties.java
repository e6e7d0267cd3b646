package com.sysavio.workflow.webservice.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * This class is the singleton implementation class for reading property values from stub.properties
 *
 */

public class StubWebServiceProperties extends Properties {
	
	private static final long serialVersionUID = -2440412148987996833L;
	
	private static StubWebServiceProperties m_Instance = null;
	public final String PROPERTIES_FILE_PATH = "com/sysavio/workflow/webservice/stub/stub.properties";

	/**
	 * singleton implementation. make constructor private
	 */
	private StubWebServiceProperties(){
		
	}
	/**
	 * Returns instance of stub web service property manager
	 * @return instance of this class
	 * @throws InvalidPropertiesFormatException
	 * @throws IOException
	 */
	public static synchronized StubWebServiceProperties getInstance() throws InvalidPropertiesFormatException, IOException{
		if(m_Instance == null){
			StubWebServiceProperties instance = new StubWebServiceProperties();
			instance.loadProperties();
			m_Instance = instance;
		}
		return m_Instance;
		
	}
	/**
	 * load properties from an xml file
	 * @throws InvalidPropertiesFormatException
	 * @throws IOException
	 */
	private void loadProperties() throws InvalidPropertiesFormatException,IOException {
		InputStream inStream = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE_PATH);
		this.loadFromXML(inStream);
	}
	
}
