package com.sysavio.watchpoint.boot;

import com.sysavio.workflow.util.FileUtility;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Singleton access to descriptive information about the product.
 * Currently this includes the product name and the version number.
 */
public class ProductInfo {
    private static final String VERSION_FILE = "/version.properties";
    private static final String PRODUCT_NAME = "WatchPoint Workflow System";
    private static final Logger logger = Logger.getLogger(ProductInfo.class);

    /**
     * Created eagerly when the class initializes, so the version file is read once and every
     * caller shares that result.
     */
    private static ProductInfo instance = new ProductInfo();

    private String versionNumber = null;


    /**
     * Private constructor only allows a single global instance.
     */
    private ProductInfo() {
        // The leading slash resolves the file from the classpath root, not from this class's
        // package.
        InputStream inStream = getClass().getResourceAsStream(VERSION_FILE);
        String contents = null;

        try {
            contents = FileUtility.readStreamContents(inStream);
        }
        catch (IOException ex) {
            logger.error("Failed to read the Workflow System version file: " + VERSION_FILE, ex);
        }

        // Trim surrounding whitespace from the version file contents; fall back to an empty version.
        versionNumber = (contents != null) ? contents.trim() : "";
    }

    /**
     * Returns the global instance of this class.
     *
     * @return  the global <code>ProductInfo</code> instance.
     */
    public static ProductInfo getInstance() {
        return instance;
    }

    /**
     * Returns the version string read on startup. Will be empty if the version file could not be read.
     *
     * @return  the product version as a String
     */
    public String getVersion() {
        return versionNumber;
    }


    /**
     * Returns the product name.
     *
     * @return  the product name.
     */
    public String getProductName() {
        return PRODUCT_NAME;
    }

    /**
     * A Convenience method that returns the product name suffixed by its
     * version number. The name and version number are separated by " v".
     *
     * @return  the qualified product name.
     */
    public String getVersionedProductName() {
        String name = PRODUCT_NAME;
        // The constructor always assigns versionNumber, so " v" is always appended. A version of
        // "5.2" gives "WatchPoint Workflow System v5.2", and an unread file leaves the name ending
        // in " v".
        if (versionNumber != null) {
            name += " v" + versionNumber;
        }
        return name;
    }


}
