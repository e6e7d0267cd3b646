package com.sysavio.workflow.web.neptune;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Reads the service.properties file for settings.
 * 
 */
public class ServicePropertyFileLoader {

    private static final Logger LOGGER = Logger.getLogger(ServicePropertyFileLoader.class);

    private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";
    private static final String WORKFLOW_CONF_DIR = "/conf/workflow";
    private static final String SERVICE_PROPERTIES = "/service.properties";

    /**
     * Loads the service.properties file from the product's conf/workflow directory
     * @return {@link Properties}
     */
    public static Properties getProperties() {
        return getProperties(WORKFLOW_CONF_DIR, SERVICE_PROPERTIES);
    }

    /**
     * Loads componentServiceFile from the product directory + componentConfDir directory
     * @return {@link Properties}, empty if the file is missing or unreadable
     */
    public static Properties getProperties(String componentConfDir, String componentServiceFile) {
        Properties prop = new Properties();
        // The path is the product dir system property, then componentConfDir, then the file. For
        // example "/opt/cms" gives /opt/cms/conf/workflow/service.properties. If the property is
        // unset, the prefix becomes the text "null".
        File file = new File(System.getProperty(PRODUCT_DIR) + componentConfDir, componentServiceFile);

        try {
            // A missing file is not an error; the empty Properties is returned.
            if (file.exists()) {
                prop = PropertiesLoaderUtils.loadProperties(new FileSystemResource(file));
            }
        } catch (IOException e) {
            // Read failures are only logged; callers get the empty Properties.
            LOGGER.info("Failed to load property files + " + file.getAbsolutePath(), e);
        }
        return prop;
    }
}
