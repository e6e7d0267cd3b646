/*
 * Holds Elasticsearch connection settings, starting from built-in defaults and overwriting them
 * from a properties file when one is named and exists. All loading happens once in the
 * constructor, and the object is only read through getters afterwards. The millisecond getters
 * derive their values from the stored second values.
 */
package com.ericsson.neptune.es;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public class ESSettings {
    
    private static final String DEFAULT_CLUSTER_NAME = "cms-es-application";
    
    private static final int DEFAULT_TRANSPORT_PORT = 9300;
    
    private static final int DEFAULT_HTTP_PORT = 9200;
    
    private static final int DEFAULT_READ_TIMEOUT = 15;
    
    private static final int DEFAULT_WRITE_TIMEOUT = 15;
    
    /**
     * Each field starts at its default, so the early returns in the file constructor still leave a
     * fully populated object.
     */
    private String clusterName = DEFAULT_CLUSTER_NAME;
    
    private int transportPort = DEFAULT_TRANSPORT_PORT;
    
    private int httpPort = DEFAULT_HTTP_PORT;
    
    private int readTimeoutSec = DEFAULT_READ_TIMEOUT;
    
    private int writeTimeoutSec = DEFAULT_WRITE_TIMEOUT;
    
    public ESSettings() {
        // do nothing
    }

    /**
     * A null name or a missing file is not an error. ConfigurationException is raised only when an
     * existing file fails to open, load or yield its values.
     */
    public ESSettings(String propFileName) {
        if (propFileName == null) {
            return;
        }
        File file = new File(propFileName);
        if (! file.exists()) {
            return;
        }
        FileReader rd = null;
        try {
            rd = new FileReader(file);
            Properties props = new Properties();
            props.load(rd);
            // Each lookup passes the matching default, so an absent key can fall back to it.
            clusterName = PropsUtil.readString(props, "cluster.name", DEFAULT_CLUSTER_NAME);
            transportPort = PropsUtil.readPositiveInt(props, "port.transport", DEFAULT_TRANSPORT_PORT);
            httpPort = PropsUtil.readPositiveInt(props, "port.http", DEFAULT_HTTP_PORT);
            readTimeoutSec = PropsUtil.readPositiveInt(props, "timeout.read", DEFAULT_READ_TIMEOUT);
            writeTimeoutSec = PropsUtil.readPositiveInt(props, "timeout.write", DEFAULT_WRITE_TIMEOUT);
        } catch (Exception ex) {
            throw new ConfigurationException("Could not read ElasticSearch settings from " + propFileName, ex);
        } finally {
            // This runs on both success and failure, so the reader is closed before the
            // constructor returns or throws.
            close(rd);
        }
    }
    
    public String getClusterName() {
        return clusterName;
    }
    
    public int getTransportPort() {
        return transportPort;
    }
    
    public int getHttpPort() {
        return httpPort;
    }
    
    public int getReadTimeoutSec() {
        return readTimeoutSec;
    }
    
    public int getWriteTimeoutSec() {
        return writeTimeoutSec;
    }
    
    /**
     * Converts the stored seconds to milliseconds, so the default of 15 gives 15000.
     */
    public long getReadTimeoutMs() {
        return readTimeoutSec * 1000;
    }
    
    public long getWriteTimeoutMs() {
        return writeTimeoutSec * 1000;
    }
    
    /**
     * Errors from closing are swallowed so they cannot replace an exception already thrown by the
     * constructor.
     */
    private void close(FileReader rd) {
        if (rd == null) {
            return;
        }
        try {
            rd.close();
        } catch (Exception e) {
            /* ignore */
        }
    }

}
