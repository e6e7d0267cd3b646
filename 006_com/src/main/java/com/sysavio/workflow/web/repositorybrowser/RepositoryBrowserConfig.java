package com.sysavio.workflow.web.repositorybrowser;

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
 * <p>
 * Singleton class used to retrieve the Search URL that appear next to the file names(i.e. Resolve Hyperlinks) in the
 * Repository Browser tab.
 * </p>
 * <p>
 * The configuration is obtained from a configuration file named <i>repositorybrowser-config.properties</i>. If this
 * file cannot be found in application properties specified path, the application default properties
 * (/com/sysavio/workflow/web/repositorybrowser-config.properties) are used.
 * </p>
 * <p>
 * The configuration has two important aspects:
 * <ol>
 * <li><b>Directories</b>
 * <ul>
 * <li>
 * Indicate which directories in the repository browser must have the Search link enabled.</li>
 * <li>Only the summary schema needs this configuration.</li>
 * 
 * <pre>
 * For example, 
 * &lt;entry>directories&lt;/entry>
 * &lt;entry>
 * E:\HD\media\summary\*,
 * E:\primary\media\summary\*,
 * F:\ABOD\media\summary,
 * </entry>
 * </pre>
 * 
 * </li>
 * <li>Directories are case insensitive</li>
 * <li><b>*</b> characters can be used after a given directory to allow all child directories</li>
 * </ul>
 * </li>
 * <li><b>File Name to ID Converter class</b></li>
 * <ul>
 * <li>
 * The plugin API FileNameToIDConverter must be implemented in order to retrieve the ABC asset ID which will later be
 * used in the search URL.</li>
 * <li>The search URL is generated as following:</li>
 * 
 * <pre>
 * &lt;entry key="urlPrefix">
 * http://localhost:8080/search/SearchView.aspx?ISNQL=&lt;ReportQuery><ReportQuery><Query><And><State><Type>Contains</Type><Value>true</Value></State><ChosenTypeLinkAssets><Or><LargeImage><Type>Contains</Type></LargeImage><MediumImage><Type>Contains</Type></MediumImage><SmallImage><Type>Contains</Type></SmallImage><Video><Type>Contains</Type></Video></ChosenTypeLinkAssets><AndOr><Type>Contains</Type><TypePacket><Any><Name>modified_date</Name><Value>2010-10-7.0.00.00.00</Value><Period>max 1 dag</Period></Any></TypePacket></AndOr></And></Query></ReportQuery>
 * &lt;/entry>
 * 
 * &lt;entry key="converterClass">com.sysavio.workflow.web.repositorybrowser.ABCAssetIdentityToXMLConverter&lt;/entry>
 * 
 * RESULT:
 * http://localhost:8080/search/SearchView.aspx?ISNQL=&lt;ReportQuery><ReportQuery><Query><And><State><Type>Contains</Type><Value>true</Value></State><ChosenTypeLinkAssets><Or><LargeImage><Type>Contains</Type></LargeImage><MediumImage><Type>Contains</Type></MediumImage><SmallImage><Type>Contains</Type></SmallImage><Video><Type>Contains</Type></Video></ChosenTypeLinkAssets><AndOr><Type>Contains</Type><TypePacket><Any><Name>id</Name><Value>abc-asset-id</Value></Any></TypePacket></AndOr></And></Query></ReportQuery>&aid=abc-asset-id
 * 
 * Note that the ABC asset id must support the XML conversion.
 * &lt;entry key="converterClass">com.sysavio.workflow.web.repositorybrowser.ABCAssetIdentityToNameConverter
 * OR
 * &lt;entry key="converterClass">com.sysavio.workflow.web.repositorybrowser.ABCAssetIdentityToStringConverter
 * 
 * RESULT:
 * A12345_CHIN_ALH_S12.xml
 * </pre>
 * 
 * </ul>
 * </ol>
 * </p>
 * 
 */
public class RepositoryBrowserConfig {

    /**
     * Classpath fallback, used only when the external config file is absent. It is read with
     * Properties.load, so it uses plain key=value format, not XML.
     */
    private static final String CONFIG_PROPERTIES = "com/sysavio/workflow/web/repositorybrowser-config.properties";
    private static final Logger logger = Logger.getLogger(RepositoryBrowserConfig.class);

    private static final String CONFIG_FILE = "repositorybrowser-config.properties";
    private static final String PROPERTY_URL_PREFIX = "urlPrefix";
    private static final String PROPERTY_FILENAME_TO_ID_CONVERTER = "converterClass";
    private static final String PROPERTY_DIRS = "directories";

    /**
     * Created lazily under the synchronized getInstance(). Once set it is never replaced, so a
     * failed load is never retried.
     */
    private static RepositoryBrowserConfig _instance;

    private String urlPrefix;
    private String converterClassName;
    private volatile FileNameToIDConverter converter;
    /**
     * Starts empty, so isLinkEnabled() returns false for every directory if loading fails before
     * the directories are assigned.
     */
    private List<String> directories = new ArrayList<String>();

    /**
     * Constructor.
     */
    private RepositoryBrowserConfig() {
        // Any load failure is only logged. The instance still exists, with urlPrefix,
        // converterClassName and directories left at whatever was assigned before the failure.
        try {
            loadConfiguration();
        } catch (Exception e) {
            logger.error(
                            "Configuration was not loaded properly. Search URLs will not be generated for repository browser files.",
                            e);
        }
    }

    /**
     * Obtains an instance for this class
     * 
     * @return the singleton instance
     */
    public static synchronized RepositoryBrowserConfig getInstance() {
        if (_instance == null) {
            _instance = new RepositoryBrowserConfig();
        }
        return _instance;
    }

    /**
     * Generates a search URL to resolve the media associated to the given file Path
     * 
     * @param filePath
     *            the Media file path to be searched
     * @return the search URL
     * @throws Exception
     *             if an error occurs during the conversion from file name to ABC asset ID
     */
    public String getSearchURL(String filePath) throws Exception {
        logger.debug("File Path: " + filePath);
        // lastIndexOf gives -1 when there is no separator, so substring(0) keeps the whole string.
        // On Windows, "E:\HD\media\a.xml" gives "a.xml".
        int fileSepLastIndex = filePath.lastIndexOf(File.separatorChar);
        String fileName = filePath.substring(fileSepLastIndex + 1);
        logger.debug("File Name: " + fileName);
        // The converter is created on first use; instantiateConverter() checks again under its
        // lock.
        if (converter == null)
            instantiateConverter();
        String id = converter.convertToID(fileName);
        logger.debug("ID from converter: " + id);
        // A null ID means no search link for this file.
        if (id == null)
            return null;
        return urlPrefix + id;
    }

    /**
     * Indicates whether the Search Link should be enabled for a given directory name or not.
     * 
     * @param directory
     *            The directory path
     * @return true to enable the Search Link for the given directory name.
     */
    public boolean isLinkEnabled(String directory) {
        // Config entries are lowercased in getDirectories(), so both sides are compared in lower
        // case.
        directory = directory.toLowerCase();
        // Trailing separators are stripped on both sides, so "e:\hd\" matches the entry "e:\hd".
        if (directory.endsWith(File.separator))
            directory = directory.substring(0, directory.length() - 1);
        for (String configDir : directories) {
            if (configDir.endsWith("*")) {
                // Drops two characters, the "*" and the separator before it.
                // "e:\hd\media\summary\*" becomes "e:\hd\media\summary", which prefix-matches that
                // directory and its children.
                configDir = configDir.substring(0, configDir.length() - 2);
                if (directory.equals(configDir) || directory.startsWith(configDir + File.separator)) {
                    logger.debug("Directory: " + directory + " | Link Enabled: true");
                    return true;
                }
            } else {
                // An entry without "*" matches only that exact directory.
                if (directory.equals(configDir)) {
                    logger.debug("Directory: " + directory + " | Link Enabled: true");
                    return true;
                }
            }
        }
        logger.debug("Directory: " + directory + " | Link Enabled: false");
        return false;
    }

    private void loadConfiguration() throws IOException {
        Properties props = new Properties();
        Properties properties = ApplicationProperties.getInstance();
        // If WorkflowApp.ConfigPath is unset, the path starts with "null", does not exist, and the
        // bundled defaults are used.
        File configFile = new File(properties.getProperty("WorkflowApp.ConfigPath") + File.separator + CONFIG_FILE);
        // The external file must be in the XML properties format (loadFromXML), unlike the bundled
        // default.
        if (configFile.exists())
            props.loadFromXML(new FileInputStream(configFile));
        else
            props.load(RepositoryBrowserConfig.class.getClassLoader().getResourceAsStream(CONFIG_PROPERTIES));
        urlPrefix = props.getProperty(PROPERTY_URL_PREFIX);
        converterClassName = props.getProperty(PROPERTY_FILENAME_TO_ID_CONVERTER);
        // Assigned last. A missing "directories" key throws here, leaving urlPrefix and
        // converterClassName set but every link disabled.
        directories = getDirectories(props.getProperty(PROPERTY_DIRS));
    }

    private List<String> getDirectories(String dirList) {
        List<String> directories = new ArrayList<String>();
        // Entries may span lines because each token is trimmed. StringTokenizer skips empty tokens
        // between adjacent commas.
        StringTokenizer st = new StringTokenizer(dirList, ",");
        while (st.hasMoreTokens()) {
            String directory = st.nextToken().trim().toLowerCase();
            if (directory.endsWith(File.separator))
                directory = directory.substring(0, directory.length() - 1);
            logger.debug("Directory: " + directory);
            directories.add(directory);
        }
        return directories;
    }

    /**
     * Synchronized, with a second null check, so concurrent first calls create only one converter.
     * newInstance needs a public no-arg constructor.
     */
    private synchronized void instantiateConverter() throws Exception {
        if (converter == null)
            converter = (FileNameToIDConverter) ExtensionClassLoaderUtil.loadClass(converterClassName)
                            .newInstance();
    }

}
