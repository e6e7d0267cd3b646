/*
 * Holds the product name and the version text read once from a classpath resource; the single
 * shared instance is built eagerly when the class loads, so every caller sees the same version.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.util.FileUtility;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class ProductInfo
{
    private static final String VERSION_FILE = "/version.properties";
    private static final String PRODUCT_NAME = "Workflow System";
    private static final Logger logger = Logger.getLogger(ProductInfo.class);
    /**
     * Built during class initialisation, so the version resource is read only once per loaded
     * class.
     */
    private static ProductInfo instance = new ProductInfo();
    
    private String versionNumber = null;

    
    private ProductInfo()
    {   
        InputStream inStream = getClass().getResourceAsStream(VERSION_FILE);
        
        String contents = null;
        
        try
        {
            contents = FileUtility.readStreamContents(inStream);
        }
        catch (IOException ex)
        {
            logger.error("Failed to read the Workflow System version file: " + VERSION_FILE, ex);
        }
        
        // A failed read leaves contents null, so the version becomes the empty string; surrounding
        // whitespace such as a trailing newline is trimmed off.
        versionNumber = (contents != null ? contents.trim() : "");
    }
    
    public static ProductInfo getInstance()
    {
        return instance;
    }
    
    public String getVersion()
    {
        return versionNumber;
    }
    
    public String getProductName()
    {
        return PRODUCT_NAME;
    }
    
    public String getVersionedProductName()
    {
        String name = PRODUCT_NAME;
        
        if (versionNumber != null)
            name += " v" + versionNumber; 
        
        return name;
    }
}
