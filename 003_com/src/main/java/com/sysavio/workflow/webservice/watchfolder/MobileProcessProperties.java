/*
 * Holds the MobileProcess settings as a lazily created singleton loaded from an XML properties
 * resource on the class path.
 */
package com.sysavio.workflow.webservice.watchfolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class MobileProcessProperties extends Properties {
	
	private static final long serialVersionUID = -2440412148987996833L;
	
	private static MobileProcessProperties m_Instance = null;
    public final String PROPERTIES_FILE_PATH =  "com/sysavio/workflow/webservice/watchfolder/mobileProcess.properties";

    private MobileProcessProperties() {
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The instance is stored
     * only after loading succeeds, so a failed load throws and the next call tries again.
     */
    public static synchronized MobileProcessProperties getInstance() throws InvalidPropertiesFormatException, IOException {
        if(m_Instance == null) {
            MobileProcessProperties instance = new MobileProcessProperties();
            instance.loadProperties();
            m_Instance = instance;
        }
        return m_Instance;
    }

    private void loadProperties() throws InvalidPropertiesFormatException, IOException {
        InputStream inStream = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE_PATH);
        // loadFromXML expects the java.util.Properties XML format and closes the stream when it
        // returns.
        loadFromXML(inStream);
    }

}
