package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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
 * Serves table configurations. A table-config.xml in the configured directory replaces the bundled
 * defaults entirely.
 */
public class TableConfigLoader {

    private static final String PACKAGE_NAME = "com/sysavio/workflow/web/";

    private static final String TABLE_CONFIG_FILE_NAME = "table-config.xml";
    private static final String DEFAULT_TABLE_CONFIG_FILE = "default-table-config.xml";
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(TableConfigLoader.class));

    //This map holds the default config table map , once class is initialized , this will never change
    //and will not hold the customized config once loaded first time.
    //this cache is used just to load the initial default
    private static volatile Map<String, Table> defaultConfigTables = Collections.emptyMap();

    static {
        // If the bundled defaults cannot be read, class initialization fails and the class cannot
        // be used.
        loadDefaultConfigFile();
    }

    public static Table getConfigTable(String tableId) {
        // Returns null for an unknown table id.
        return getConfigTables().get(tableId);
    }

    /**
     * Get the table collections: If provide customized config file then parse it.Returns what in default-table-config.xml
     *
     * @return a map of tables keyed by table id.
     */
    public static Map<String, Table> getConfigTables() {

        // The customized file is re-read and re-parsed on every call. Edits take effect without a
        // restart, at the cost of a parse per call.
        String existedConfigFile = loadCustomizedConfigFile();

        if (existedConfigFile != null) {
            // A customized file that exists but is not valid XML yields an empty map, not the
            // defaults. It returns a new map per call, while the default map is shared by all
            // callers.
            return new TableParser().getTables(existedConfigFile);
        }

        return defaultConfigTables;

    }

    /**
     * Tries to load table-config.xml from the directory given by WorkflowApp.ConfigPath
     * @return the content of the config file, or null if it is missing or unreadable.
     */
    private static String loadCustomizedConfigFile() {

        Properties properties = null;
        try {
            properties = ApplicationProperties.getInstance();
        } catch (IOException e) {
            // A properties failure reaches every caller of getConfigTables as an
            // IllegalArgumentException.
            throw new IllegalArgumentException("Cannot get the Application Properies", e);
        }

        // If the property is unset, the path becomes "null/table-config.xml" relative to the
        // working directory.
        File file = new File(properties.getProperty("WorkflowApp.ConfigPath") + File.separator + TABLE_CONFIG_FILE_NAME);
        if (file.exists()) {

            String fileContent = null;
            try {

                //Try to read the file
                fileContent = FileUtils.readFileToString(file, "UTF-8");
            } catch (IOException e) {

                //Return null that will lead to loading the default in the next step, any existence of corrupt file will not affect the default usages
                logger.error("Cannot read customized config file:" +file.getAbsolutePath(),e);
            }

            // Null after a read error makes getConfigTables use the defaults.
            return fileContent;

        }

        return null;

    }

    private static void loadDefaultConfigFile() {

        InputStream is = null;
        try  {
            is = TableConfigLoader.class.getClassLoader().getResourceAsStream(PACKAGE_NAME + DEFAULT_TABLE_CONFIG_FILE);

            String fileContent = IOUtils.toString(is, "UTF-8");
            logger.debug("Read default Table Config file: \n" + fileContent);

            // This is assigned once during static initialization. Volatile makes the value visible
            // to other threads.
            defaultConfigTables =  new TableParser().getTables(fileContent);

        } catch (IOException e) {
            throw new IllegalStateException("Cannot load default table config file:" + DEFAULT_TABLE_CONFIG_FILE, e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
}
