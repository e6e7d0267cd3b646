/*
 * Holds one lazily created, process-wide property set. It contains the XML application.properties
 * resource, the install, client-library and configuration paths built from the product directory
 * system property, and named URLs read from url-config.xml. The configuration folder is created
 * after loading because its path is one of the loaded values. When that folder lacks
 * url-config.xml, the bundled copy is written to the temp directory and read from there.
 */
package com.sysavio.workflow.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ApplicationProperties extends Properties {    
	private static final long serialVersionUID = -2440412148987996833L;
	private static final Logger LOGGER = Logger.getLogger(ApplicationProperties.class);
	private static final String PROPERTIES_FILE_PATH = "/application.properties";
	private static final String URL_CONFIG_FILENAME = "url-config.xml";
	private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";
	private static final String WORKFLOW_FOLDER_NAME = "workflow";
	private static final String LIB_DIR = "lib";
	private static final String CONF_DIR = "conf";
	private static final String PACKAGE_NAME = "com/sysavio/workflow/util/watch/";
	
	private static ApplicationProperties m_Instance;
	
	private ApplicationProperties() throws InvalidPropertiesFormatException, IOException {
	    try {
	        loadProperties();
	    }
	    catch (IOException e) {
	        // UnknownHostException is a subtype of IOException. It gets an extra log hint but is
	        // still rethrown, so getInstance fails and creates no instance.
	        if (e instanceof UnknownHostException) {
	            LOGGER.error("[Configuration Error] " + e.getMessage() + " /etc/hosts entry is missing");
	        }
	        throw e;
	    }
	    createConfigPathFolder();
	}
	
	/**
	 * Being synchronized stops concurrent first calls from building two instances. After a failed
	 * construction m_Instance stays null, so the next call tries again.
	 */
	public static synchronized ApplicationProperties getInstance() throws InvalidPropertiesFormatException, IOException{
		if (m_Instance == null){
			m_Instance = new ApplicationProperties();
		}
		return m_Instance;
	}

    /**
     * Load the application.properties file.
     * @throws InvalidPropertiesFormatException.
     *     Thrown when an invalid property file is read
     * @throws IOException.
     *     Thrown when the properties file cannot be read
     */
    private void loadProperties() throws InvalidPropertiesFormatException, IOException {
		//Read properties file.
		InputStream inStream = this.getClass().getResourceAsStream(PROPERTIES_FILE_PATH);
		// The resource must be in the Properties XML format. Entries set below replace any entries
		// of the same name.
		loadFromXML(inStream);

        String dir = System.getProperty(PRODUCT_DIR);

        // With a product directory of /opt/p on Unix, this gives /opt/p/workflow, a client library
        // dir of /opt/p/workflow/lib and a config path of /opt/p/conf/workflow.
        String workflowroot = dir+File.separator+WORKFLOW_FOLDER_NAME;
        setProperty("install.dir", workflowroot);

        setProperty(ApplicationPropertyKeys.CLIENT_CLASSES_DIRECTORY,workflowroot+File.separator+LIB_DIR);

        String conf = dir+File.separator+CONF_DIR+File.separator+WORKFLOW_FOLDER_NAME;
        setProperty(ApplicationPropertyKeys.WFS_CONFIG_PATH, conf);

        File file = new File(conf,URL_CONFIG_FILENAME);
        //if no configuration file exists, fall back to the bundled default copied to the temp folder
        if (!file.exists()){
            File tmpDir = new File(System.getProperty("java.io.tmpdir"));

            if (!tmpDir.exists()){
                tmpDir.mkdirs();
            }

            file = new File(tmpDir,URL_CONFIG_FILENAME);
            // The name is a class-loader resource path, so it has no leading slash.
            write(file,PACKAGE_NAME+URL_CONFIG_FILENAME);
        }

        // URLs are set last, so a URL name that matches an earlier key replaces that key's value.
        Map<String,String> map = URLConfigReader.read(file);
        for (String urlKey: map.keySet()){
            setProperty(urlKey, map.get(urlKey));
        }

    }

    /**
     * Create the folder from the value in the WorkflowApp.ConfigPath
     */
    private void createConfigPathFolder() {
        //Read WorkflowApp.ConfigPath back and check if the folder exists, if not, create it.
        String configPath = this.getProperty(ApplicationPropertyKeys.WFS_CONFIG_PATH);

        // A missing or blank path only logs a warning.
        if (configPath != null && configPath.trim().length() > 0) {
            File file = new File(configPath);
            try {
                // This is reported as a failure only if the folder did not exist, mkdirs failed,
                // and it is still not a directory, so a folder created concurrently counts as
                // present.
                if (!file.exists() && !file.mkdirs() && !file.isDirectory()) {
                    LOGGER.error("Failed to create the Workflow System configuration folder: " + file.getAbsolutePath());
                }
                else {
                    LOGGER.debug("The Workflow System configuration folder: " + file.getAbsolutePath() + " exists.");
                }
            }
            catch(Exception ex) {
                String msg = "Failed to create the Workflow System configuration folder: " + file.getAbsolutePath();
                LOGGER.error(msg,ex);
            }

        }
        else {
            String msg = "The Workflow System configuration folder is not configured in the Application Properties, please enter a value for key: "+ApplicationPropertyKeys.WFS_CONFIG_PATH;
            LOGGER.warn(msg);
        }
    }
	
	 /**
	  * Copies a classpath resource into file in 4096-byte chunks, replacing any existing content.
	  * An IOException is rethrown unchecked, and both streams are closed in every case.
	  */
	 void write(File file, String resource) {
	        InputStream is = null;
	        FileOutputStream fos = null;
	        try {
	            is = getClass().getClassLoader().getResourceAsStream(resource);
	            fos = new FileOutputStream(file);
	            byte[] buf = new byte[4096];
	            int read = 0;
	            while ((read = is.read(buf)) > 0) {
	                fos.write(buf, 0, read);
	            }
	        } catch (IOException e) {
	            throw new RuntimeException(e);
	        }
	        finally {
	            if( is!=null) {
	                try { is.close(); } catch(IOException e) { }
	            }
	            if( fos!=null) {
	                try { fos.close(); } catch(IOException e) { }
	            }
	        }
	    }

	
}
