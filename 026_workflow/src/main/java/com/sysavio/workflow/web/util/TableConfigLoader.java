package com.sysavio.workflow.web.util;

import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.web.table.Table;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * A util class to load table configurations from configuration file.
 * Here only get a table instance from config information.
 * </p>
 */
public class TableConfigLoader {

	/**
	 * <p>
	 * package name.
	 * </p>
	 */
	private static final String PACKAGE_NAME = "com/sysavio/workflow/web/";
	
	/**
	 * <p>
	 * config file name.
	 * </p>
	 */
    private static final String TABLE_CONFIG_FILE_NAME = "table-config.xml";

    /**
	 * <p>
	 * default config file name.
	 * </p>
	 */
    private static final String DEFAULT_TABLE_CONFIG_FILE = "default-table-config.xml";

    /**
	 * <p>
	 * logger
	 * </p>
	 */
    private static final Logger logger = Logger.getLogger(TableConfigLoader.class);
    
    /**
	 * <p>
	 * default config tables, table id ==> table.
	 * </p>
	 */
	private static volatile Map<String, Table> defaultConfigTables = Collections.emptyMap();

    /**
     * load default config file
     */
	static{
	    // An IllegalStateException here fails class initialization, so the class cannot be used
	    // afterwards.
	    loadDefaultConfigFile();
	}

    /**
     * <p>
     * get specified Table by using config information.
     * </p>
     *
     * @param tableId key of Table object.
     * @return the Table, or null if it is not configured.
     */
   public static Table getConfigTable(String tableId) {

        return getConfigTables().get(tableId);
    }

    /**
     * <p>
     * get all Table Object defined in config file.
     * </p>
     *
     * @return Map of Table's.
     */
    public static Map<String, Table> getConfigTables() {
        // The customized file is re-read and re-parsed on every call, so edits take effect without
        // a restart; the default is parsed once. A customized file that exists but does not parse
        // gives an empty map, not the default tables.
        String existedConfigFile = loadCustomizedConfigFile();
        if (existedConfigFile != null) {
            return new TableParser().getTables(existedConfigFile);
        }

        // use default table config file
        return defaultConfigTables;
    }

    /**
     * tries to load customized config file which is existed 
     *
     * @return customized config file
     */
    private static String loadCustomizedConfigFile() {
    	Properties properties = null;
		try {
			properties = ApplicationProperties.getInstance();
		} catch (IOException e) {
			// Unavailable application properties throw rather than fall back to the default
			// tables.
			throw new IllegalArgumentException("Cannot get the Application Properies", e);
		}

        File file = new File(properties.getProperty("WorkflowApp.ConfigPath") + File.separator + TABLE_CONFIG_FILE_NAME);
        if (file.exists()) {
            try {
                return FileUtils.readFileToString(file, "UTF-8");
            } catch (IOException e) {
                // A read failure is only logged; the caller then uses the default tables.
                logger.error("Cannot read customized config file:"+ file.getAbsolutePath(), e);
            }
        }
        return null;
    }

    /**
     * <p>
     * load default config file when loading this class.
     * </p>
     */
    private static void loadDefaultConfigFile() {
		InputStream is = null;
		try {
			is = TableConfigLoader.class.getClassLoader().getResourceAsStream(PACKAGE_NAME+ DEFAULT_TABLE_CONFIG_FILE);
			String fileContent = IOUtils.toString(is, "UTF-8");
			logger.debug("Read default Table Config file: \n" + fileContent);
			// The default file comes from the classpath, while the customized one comes from
			// WorkflowApp.ConfigPath.
			defaultConfigTables = new TableParser().getTables(fileContent);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot load default table config file:"+ DEFAULT_TABLE_CONFIG_FILE, e);
		} finally {
			IOUtils.closeQuietly(is);
		}

    }
}
