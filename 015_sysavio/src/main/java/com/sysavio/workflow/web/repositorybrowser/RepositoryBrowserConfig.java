package com.sysavio.workflow.web.repositorybrowser;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.ExtensionClassLoaderUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Class to read the repository browser file link configuration.
 *
 * This class acts as a data store for the configuration properties and singleton which provides a simple API for
 * renderers who which to build links for repository files.
 * 
 * Properties are loaded from the config directory if found. Otherwise the default copy will be used.
 *
 */
public class RepositoryBrowserConfig {
	
	private static final String CONFIG_PROPERTIES = "com/sysavio/workflow/web/repositorybrowser-config.properties";
    private static final Logger logger = new TitleWoContextLogger(Logger
            .getLogger(RepositoryBrowserConfig.class));

    private static final String CONFIG_FILE = "repositorybrowser-config.properties";
    
    private static final String PROPERTY_URL_PREFIX = "urlPrefix";
    private static final String PROPERTY_FILENAME_TO_ID_CONVERTER = "converterClass";
    private static final String PROPERTY_DIRS = "directories";
    
    
    private static RepositoryBrowserConfig _instance;
    
    private String urlPrefix;
    
    private String converterClassName;
    
    private volatile FileNameToIDConverter converter;
    
    private List<String> directories = new ArrayList<String>();
    
    /**
     * Load errors are logged and swallowed, so the instance is still created. Fields assigned
     * before the failure keep their values. Directories stays an empty list unless parsing
     * finished.
     */
    private RepositoryBrowserConfig () {
    	try {
    		loadConfiguration();
    	} catch (Exception e) {
    		logger.error("Configuration was not loaded properly. Search URLs will not be generated for repository browser files.", e);
    	}
    }
    
    
    /**
     * Gets the singleton instance of this class
     * @return this class instance
     */
    public static synchronized RepositoryBrowserConfig getInstance() {
    	// The method is synchronized, so concurrent first callers share one instance and the
    	// configuration is loaded only once.
    	if( _instance == null) {
    		_instance = new RepositoryBrowserConfig();
    	}
    	return _instance;
    }
    
    /**
     * Returns the configured search URL for the provided file path.
     * If the converter yields no ID for the file name, then null
     * will be returned.
     * 
     * @param filePath main essence file name
     * @return search URL for cms essence or null if search should not be performed
     * @throws Exception if an error occurs instantiating and running the converter
     */
    public String getSearchURL(String filePath) throws Exception {
    	logger.debug("File Path: " + filePath);
    	// lastIndexOf returns -1 when there is no separator, so the whole path is taken as the
    	// file name.
    	int fileSepLastIndex = filePath.lastIndexOf(File.separatorChar);
    	String fileName = filePath.substring(fileSepLastIndex + 1);
    	logger.debug("File Name: " + fileName);
    	
    	// The converter is created on first use. instantiateConverter checks again under its own
    	// lock.
    	if(converter == null) {
    		instantiateConverter();
    	}
    	
    	String id = converter.convertToID(fileName);
    	logger.debug("ID from converter: " + id);
    	
    	if(id == null)
    		return null;
    	
    	// The ID is appended directly to urlPrefix, e.g. prefix "search?id=" and ID "42" give
    	// "search?id=42".
    	return urlPrefix + id;
    }
    
    /**
     * Returns whether configuration is enabled for the directory.
     * </p>
     * NOTE: The directory should be trimmed and not include any trailing slashes.
     * 
     * @param directory the input directory
     * @return true if link params should be generated, False otherwise
     */
    public boolean isLinkEnabled(String directory) {
    	// Lowercased because getDirectories also lowercases every entry, so the comparison ignores
    	// case.
    	directory = directory.toLowerCase();
    	
    	// Only one trailing separator is removed.
    	if(directory.endsWith(File.separator))
    		directory = directory.substring(0, directory.length() -1);
    	
    	for(String configDir: directories) {
    		if(configDir.endsWith("*")) { //Prefix Check
    			configDir = configDir.substring(0, configDir.length() - 2);
    			
    			if(directory.equals(configDir) || directory.startsWith(configDir + File.separator)) {
    				logger.debug("Directory: " + directory + " | Link Enabled: true");
    				return true;
    			}
    			
    		}else { //Equals Check
    			if(directory.equals(configDir)) {
    				logger.debug("Directory: " + directory + " | Link Enabled: true");
    				return true;
    			}
    		}
    	}
    	
    	logger.debug("Directory: " + directory + " | Link Enabled: false");
    	return false;
    }
    
    /**
     * Loads the properties from the configuration file.
     * 
     * @throws IOException if an error occurs loading the properties
     */
    private void loadConfiguration() throws IOException {
    	Properties props = new Properties();
    	
    	Properties properties = ApplicationProperties.getInstance();
        File configFile = new File(properties.getProperty("WorkflowApp.ConfigPath") + File.separator +  CONFIG_FILE);
        
        // The external file is read as XML properties, while the packaged fallback is read as
        // plain key=value text. Each file must be written in the format its branch expects.
        if (configFile.exists()) {
            props.loadFromXML(new FileInputStream(configFile));
        } else {
        	//If the config file is not in the default location for some reason,
        	//load the properties from the packaged config as a fall-back
        	props.load(RepositoryBrowserConfig.class.getClassLoader().getResourceAsStream(CONFIG_PROPERTIES));
        }
        
        urlPrefix = props.getProperty(PROPERTY_URL_PREFIX);
        converterClassName = props.getProperty(PROPERTY_FILENAME_TO_ID_CONVERTER);
        directories = getDirectories(props.getProperty(PROPERTY_DIRS));
    }
    
    /**
     * Parses the directories from the supplied directory list
	 * and populates the list of directories that link generation is allowed.
     * @param dirList The comma-separated list of directories
     * @return list of directories for which links are allowed
     */
    private List<String> getDirectories(String dirList) {
    	List<String> directories = new ArrayList<String>();
    	
    	//Iterate over each directory
		StringTokenizer st = new StringTokenizer(dirList, ",");
		while(st.hasMoreTokens()) {
			// Each entry is trimmed and lowercased and loses one trailing separator, the same
			// normalisation isLinkEnabled applies to its argument.
			String directory = st.nextToken().trim().toLowerCase();
			
			if(directory.endsWith(File.separator))
				directory = directory.substring(0, directory.length() -1);
			
			logger.debug("Directory: " + directory);
			directories.add(directory);
		}
		
		return directories;
    }
    
    private synchronized void instantiateConverter() throws Exception {
    	// Checked again under the lock, so two threads that both saw null in getSearchURL create
    	// only one converter.
    	if(converter == null) {
    		@SuppressWarnings("unchecked")
    		Class<? extends FileNameToIDConverter> clazz = (Class<? extends FileNameToIDConverter>) ExtensionClassLoaderUtil
                    .loadClass(converterClassName);
    		
    		// The configured class needs an accessible no-argument constructor.
    		converter = clazz.newInstance();
    	}
    }
}
