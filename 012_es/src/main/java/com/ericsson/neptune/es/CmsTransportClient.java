/*
 * Creates one Elasticsearch transport client and exposes it directly or through thin delegating
 * calls for search, index and update. The constructor loads an ESSettings object. It then builds a
 * transport address from the fixed service host name and the configured port, and sets the cluster
 * name from the settings. The client is built once and reused until close releases it.
 */
package com.ericsson.neptune.es;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

public class CmsTransportClient {
    
    private static Logger LOGGER = Logger.getLogger(CmsTransportClient.class);
    
    private static final String ES_NODES_SERVICE_NAME = "cms-es";
    
    private String propFileName;
    
    private volatile ESSettings esSettings;
    
    private TransportClient tc;
    
    public CmsTransportClient() {
        // A null file name makes ESSettings keep all its defaults, so this connects to the default
        // cluster name on port 9300.
        this(null);
    }
    
    public CmsTransportClient(String propFileName) {
        this.propFileName = propFileName;
        this.esSettings = new ESSettings(propFileName);
        // InetSocketAddress tries to resolve the service host name here, during construction.
        TransportAddress transportAddress = new TransportAddress(new InetSocketAddress(ES_NODES_SERVICE_NAME, esSettings.getTransportPort()));
        Settings settings = Settings.builder().put("cluster.name", esSettings.getClusterName()).build();
        this.tc = new PreBuiltTransportClient(settings).addTransportAddress(transportAddress);
        LOGGER.debug("Created TransportClient. Cluster name = '" + esSettings.getClusterName() + "'");
    }
    
    public TransportClient getTransportClient() {
        return tc;
    }
    
    public ESSettings getSettings() {
        return esSettings;
    }
    
    /**
     * Only the settings object is replaced. The client built in the constructor keeps the cluster
     * name and port it was created with, and volatile lets other threads see the new object.
     */
    public void updateSettings() {
        esSettings = new ESSettings(propFileName);
    }
    
    /**
     * Nulling the field makes a second call to close do nothing.
     */
    public void close() {
        if (tc != null) {
            tc.close();
            tc = null;
        }
    }
    
    public SearchRequestBuilder prepareSearch(String... indices) {
        return tc.prepareSearch(indices);
    }

    public IndexRequestBuilder prepareIndex(String index, String type, String id) {
        return tc.prepareIndex(index, type, id);
    }

    public ActionFuture<UpdateResponse> update(UpdateRequest request) {
        return tc.update(request);
    }

}
