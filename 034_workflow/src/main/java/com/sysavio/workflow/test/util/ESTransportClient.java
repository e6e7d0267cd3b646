package com.sysavio.workflow.test.util;

import com.sysavio.workflow.driver.internal.TransportClientFactory;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.elasticsearch.client.transport.TransportClient;

/**
 * This class loads the configuration file for ElasticSearch, used in the 
 * TransportClient for its setting creation.
 * 
 */
public class ESTransportClient {

    /**
     * The product directory comes from the com.sysavio.cms.product.dir system property, with a
     * fixed default. The path is resolved once, when the class loads.
     */
    private static final String CONFIG_FILE = System.getProperty("com.sysavio.cms.product.dir", "/opt/sysavio/cms")
                    + "/conf/workflow/WFSElasticSearch.properties";
    
    /**
     * Returns a TransportClient created from the configuration file
     * 
     * @return the TransportClient
     * @throws IOException if the configuration file cannot be read
     */
    public static TransportClient getTransportClient() throws IOException {
        FileReader reader = new FileReader(CONFIG_FILE);
        Properties props = new Properties();
        props.load(reader);
        reader.close();
        // Every call reads the file again and builds a new client from its properties.
        return TransportClientFactory.createTransportClient(props);
    }
}
