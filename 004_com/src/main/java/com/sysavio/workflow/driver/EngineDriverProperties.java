/*
 * Holds the driver's own properties as a lazily created singleton backed by
 * engineDriver.properties in the directory named by the WorkflowApp.ConfigPath application
 * property. The constructor reads that path, writes the file from the current empty map when it
 * does not exist and loads it when it does, logging any failure instead of throwing. When no path
 * can be resolved the instance has no file and holds no values.
 */
package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.ProductInfo;
import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class EngineDriverProperties extends Properties {

    private static final long serialVersionUID = 1991050875737707033L;
    
    private static final String DRIVER_PROPERTIES_FILE = "engineDriver.properties";
    
    //properties for monitoring driver state
    public static String DRIVER_HALTED_PROPERTY = "isDriverHalted";
    
    private static String COMMENTS = "EngineDriver Properties";
    
    /**
     * Guards creation in getInstance, so the constructor and its file read or write run only once.
     */
    private static final Lock lock = new ReentrantLock();
    
    private static EngineDriverProperties instance;
    
    private static final Logger logger = Logger.getLogger(EngineDriverProperties.class);
    
    // The workflow driver properties file. At the moment the driver is singleton
    private File driverPropertiesFile = null;
    
    private EngineDriverProperties() {
        
        String configPath = null;
        try {
            ApplicationProperties properties = ApplicationProperties.getInstance();
            configPath = properties.getProperty("WorkflowApp.ConfigPath");
            
            // Trimmed so a value of only whitespace counts as empty below and is ignored.
            if (configPath != null) {
                configPath = configPath.trim();
            }
        } catch (IOException ioe) {
            String msg = "Cannot store: " + DRIVER_PROPERTIES_FILE + ", " + 
                    "failed to read the Application Properties and read value for key: WorkflowApp.ConfigPath";
            logger.error(msg, ioe);
        }
        
        // If we are not able to resolve a properties path, we will just use defaults.
        if (configPath != null && configPath.length() > 0) {
        
            String filePath = configPath + File.separator + DRIVER_PROPERTIES_FILE;
        
            driverPropertiesFile = new File(filePath);
            
            logger.debug("The Driver Properties File: " + driverPropertiesFile.getAbsolutePath());
            
            // A missing file is written out at once, so a later run finds it and loads it.
            if (!driverPropertiesFile.exists()) {
                try {
                    save();
                } catch (Exception ex) {
                    logger.error("Failed to write properties to the Engine Driver Properties file: " + getPropertiesFilePath(), ex);
                }
            } else {
                try {
                    load();
                } catch (Exception ex) {
                    logger.error("Failed to read any existing Engine Driver Properties file: " + getPropertiesFilePath() + ", using default property values.", ex);
                }
            }
        }
    }
    
    public static EngineDriverProperties getInstance() {
        
        lock.lock();
        
        try {
            if (instance == null) {
                instance = new EngineDriverProperties();
            }
        } finally {
            lock.unlock();
        }
           
        return instance;
    }        
    
    /**
     * Needs driverPropertiesFile, which is set only when a config path was resolved; keys read
     * from the file are added to this map, and a failure to close the stream is only logged.
     */
    public synchronized void load() throws IOException {
        
        InputStream inStream = null;

        try {
            inStream = new FileInputStream(driverPropertiesFile);
            load(inStream);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ex) { logger.warn("Failed to close the Engine Driver Properties File Stream.", ex);}
            }
        }        
    }
    
    public synchronized void save() throws IOException {
        
        OutputStream out = null;

        try {
            out = new FileOutputStream(driverPropertiesFile);
            // The header written into the file adds the versioned product name from ProductInfo.
            String comments = COMMENTS + " - " + ProductInfo.getInstance().getVersionedProductName();
            store(out, comments);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) { logger.warn("Failed to close the Engine Driver Properties File Stream.", ex);}
            }
        }
    }    
    
    private String getPropertiesFilePath() {
        // Returns null when no config path was resolved, and the constructor's error messages then
        // show null.
        return driverPropertiesFile != null ? driverPropertiesFile.getAbsolutePath() : null;
    }
    
}
