/*
 * Runs one workorder sync through WoRdbmsToEsSynchronizer.geoSync and records its start, success
 * or failure in a single status document written to two Elasticsearch clusters: a primary one
 * reached through the host and port given on the command line, and a fixed local secondary one.
 * The start point of each run is the last succeeded date read back from the secondary cluster.
 * While the sync runs, a daemon thread rereads a bookmark file at a fixed interval and marks the
 * run failed, then exits the JVM, when the file stops changing. initialize must run before
 * runSync, because every status write and read uses the two clients it creates.
 */
package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import com.google.common.annotations.VisibleForTesting;
import com.sysavio.neptune.util.GlobalDateFormatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.xpack.client.PreBuiltXPackTransportClient;

public class GeoSynchronizer {
    private static final Logger logger = Logger.getLogger(GeoSynchronizer.class);
    /**
     * Folder comes from the work_folder system property, falling back to the fixed path; the
     * monitor only reads the bookmark file inside it.
     */
    public static final File WORKFLOW_FOLDER = new File(System.getProperty("work_folder", "/opt/sysavio/cms/scripts/sync_utils/work/"));
    public static final File WORKFLOW_BOOKMARK_TXT = new File(WORKFLOW_FOLDER, "workflowBookmark.txt");
    private static final String INDEX_ARTICLE_TYPE = "_doc";
    private static final String LAST_SYNC_INDEX = "lastsyncindex";
    private static final long TIMEOUT_MS = 60000;
    private static final String ES_SYNC_DOC_ID = "workorder";
    private static final String START_GEO_SYNC_DATE = "startSyncDate";
    private static final String END_GEO_SYNC_DATE = "endSyncDate";
    private static final String LAST_SYNCED_DATE = "lastSucceededDate";
    private static final String GEO_SYNC_STATUS = "status";

    private static final String SYNC_STATUS_FAILED = "Failed";
    private static final String SYNC_STATUS_SUCCESS = "Succeed";

    public static final String ES_CLUSTER_NAME = "cms-es-application";

    private static final String LOCAL_ES_HOSTNAME = "cms-es";
    private static final int LOCAL_ES_PORT = 9300;
    public static final String ELASTICSEARCH_CERTS_PATH = "/usr/share/elasticsearch/config/certs/";
    public static final String REMOTE_ELASTICSEARCH_CERTS_PATH = "/usr/share/elasticsearch/config/certs/remote.";
    private static final String SSL_VERIFICATION_MODE_CERTIFICATE = "certificate";
    public static final String CLUSTER_ROLE_PRIMARY = "Primary";
    public static final String CLUSTER_ROLE_SECONDARY = "Secondary";

    public static final String KEY_XPACK_SSL_CERTIFICATE_AUTHORITIES = "xpack.ssl.certificate_authorities";
    public static final String KEY_XPACK_SSL_CERTIFICATE = "xpack.ssl.certificate";
    public static final String KEY_XPACK_SSL_KEY = "xpack.ssl.key";
    public static final String KEY_XPACK_SECURITY_TRANSPORT_SSL_VERIFICATION_MODE = "xpack.security.transport.ssl.verification_mode";
    public static final String KEY_XPACK_SECURITY_TRANSPORT_SSL_ENABLED = "xpack.security.transport.ssl.enabled";
    public static final String KEY_XPACK_SECURITY_USER = "xpack.security.user";
    private static final String KEY_CLUSTER_NAME = "cluster.name";

    /**
     * Bookmark text seen at the previous monitor check; starts null and is read and written only
     * by the monitor thread.
     */
    private String lastBookmarkText;
    /**
     * Tests set this to false so a detected stall records the failure without ending the JVM, and
     * monitoring then goes on.
     */
    private boolean readyExit = true;
    //default to wait 5 minutes to check stuck
    private int stuckTimeLimit = 300;

    /**
     * Primary is the remote cluster from the arguments and secondary the local one; both receive
     * every status write, secondary first, but only secondary is read for the start date.
     */
    private Client primaryClient;
    private Client secondaryClient;


    public static void main(String[] args) {
        GeoSynchronizer synchronizer = new GeoSynchronizer();
        synchronizer.initialize(args);
        synchronizer.runSync();
    }

    public void runSync() {
        // prior to execute, log the execution date
        Date startTime = new Date();
        // Called outside the try, so if the secondary cluster cannot be queried here the exception
        // leaves runSync before any status is written.
        String modifiedSince = getModifiedSince();
        try {
            // just in case for some exception before ending the execution.
            logSyncStart(modifiedSince);
            String[] args;
            if (modifiedSince == null) {
                args = new String[0];
            } else {
                args = new String[]{"-startitme", modifiedSince};
            }
            logger.info("Start geo wo sync with time " + modifiedSince + ", args=" + Arrays.toString(args));
            // Daemon thread, so it does not keep the JVM alive once main returns after geoSync
            // finishes or fails.
            Thread monitor = new Thread(this::syncMonitor, "synchronizer-monitor");
            monitor.setDaemon(true);
            monitor.start();
            // Blocks for the whole sync; the monitor thread runs meanwhile.
            WoRdbmsToEsSynchronizer.geoSync(modifiedSince);

            // format a timestamp to update the last successes time
            String date = GlobalDateFormatUtil.formatDateTime(startTime, "yyyy-MM-dd HH:mm:ss");
            logger.info("update the last successes time with " + date);
            logSyncSuccess(date);
        } catch (Exception e) {
            logger.error("Error sync workorder ", e);
            // The unchanged start date is stored again as the last succeeded date, so the next run
            // retries the same window.
            logSyncFailed(modifiedSince);
        }
    }

    private void monitorFail() {
        // Reads the current stored date so the failure record keeps the window that was being
        // synced.
        String modifiedSince = getModifiedSince();
        logSyncFailed(modifiedSince);
        logger.error("the content of workflowBookmark.txt not change in last " + stuckTimeLimit + " seconds, the process may be stuck, exit the process .");
        if (readyExit) {
            //System.exit(1) does not directly exit the application.
            // it tracks down to here and will exit the application after executing the shutdown hooks
            System.exit(1);
        }
    }

    /**
     * Expects exactly three arguments: remote host, remote port and the stall limit in seconds; a
     * non-numeric port or limit throws NumberFormatException.
     */
    void initialize(String[] args) {
        if (args.length != 3) {
            throw new IllegalArgumentException("argurment list must have remoteClusterIp and port");
        }
        String remoteClusterIp = args[0];
        int remoteClusterPort = Integer.parseInt(args[1]);
        stuckTimeLimit = Integer.parseInt(args[2]);
        primaryClient = getTransportClient(remoteClusterIp, remoteClusterPort, CLUSTER_ROLE_PRIMARY);
        secondaryClient = getTransportClient(LOCAL_ES_HOSTNAME, LOCAL_ES_PORT, CLUSTER_ROLE_SECONDARY);
    }

    public void syncMonitor() {
        // Loops until interrupted; an InterruptedException while sleeping restores the flag and
        // breaks out, while any other error is logged and the next check still happens.
        while (!Thread.interrupted()) {
            try {
                TimeUnit.SECONDS.sleep(stuckTimeLimit);
                String woSyncStatus = fileContent(WORKFLOW_BOOKMARK_TXT);
                logger.info("Monitor check the wo progression. last:" + lastBookmarkText + ", current:" + woSyncStatus);
                // fileContent never returns null, so the first check, made against the initial
                // null, cannot fail; with a limit of 300 the earliest stall is reported at 600
                // seconds. A missing file reads as an empty string, so two checks in a row with no
                // file count as a stall.
                if (woSyncStatus.equals(lastBookmarkText)) {
                    monitorFail();
                } else {
                    lastBookmarkText = woSyncStatus;
                }
            } catch (InterruptedException e) {
                logger.error("synchronizer monitor exit", e);
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                logger.error("monit synchronizer status error", e);
            }
        }
    }

    /**
     * Returns an empty string instead of failing when the file does not exist.
     */
    private String fileContent(File file) throws IOException {
        String woSyncStatus = "";
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                woSyncStatus = IOUtils.toString(in, StandardCharsets.UTF_8.displayName());
            }
        }
        return woSyncStatus;
    }

    /**
     * log start log first, prior to run execution.
     * the status is blank
     */
    private void logSyncStart(String modifiedSince) {
        // Clears end date and status so a run still in progress, or one that died without a later
        // write, shows no outcome.
        String startDate = GlobalDateFormatUtil.formatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss");
        Map<String, Object> kv = new HashMap<>(5);
        kv.put(START_GEO_SYNC_DATE, startDate);
        kv.put(END_GEO_SYNC_DATE, "");
        kv.put(GEO_SYNC_STATUS, "");
        kv.put(LAST_SYNCED_DATE, modifiedSince);
        logToEs(secondaryClient, kv, ES_SYNC_DOC_ID);
        logToEs(primaryClient, kv, ES_SYNC_DOC_ID);
    }

    private void logSyncFailed(String modifiedSince) {
        String endDate = GlobalDateFormatUtil.formatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss");
        Map<String, Object> kv = new HashMap<>(2);
        // startSyncDate is not in this map; since logToEs merges fields, the value from
        // logSyncStart stays in the document.
        kv.put(END_GEO_SYNC_DATE, endDate);
        kv.put(GEO_SYNC_STATUS, SYNC_STATUS_FAILED);
        kv.put(LAST_SYNCED_DATE, modifiedSince);
        logToEs(secondaryClient, kv, ES_SYNC_DOC_ID);
        logToEs(primaryClient, kv, ES_SYNC_DOC_ID);
    }

    private void logSyncSuccess(String modifiedSince) {
        String endDate = GlobalDateFormatUtil.formatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss");
        Map<String, Object> kv = new HashMap<>(3);
        kv.put(END_GEO_SYNC_DATE, endDate);
        kv.put(GEO_SYNC_STATUS, SYNC_STATUS_SUCCESS);
        kv.put(LAST_SYNCED_DATE, modifiedSince);
        logToEs(secondaryClient, kv, ES_SYNC_DOC_ID);
        logToEs(primaryClient, kv, ES_SYNC_DOC_ID);
    }

    /**
     * Upsert: if the document with this id is missing the whole map is indexed as its source,
     * otherwise only the given fields are merged into it. Blocks until done, and an error from the
     * secondary write throws before the primary is written.
     */
    private void logToEs(Client client, Map<String, Object> map, String id) {
        IndexRequestBuilder indexRequest = client.prepareIndex(LAST_SYNC_INDEX, INDEX_ARTICLE_TYPE, id)
                .setSource(map);

        UpdateRequestBuilder updateRequest = client.prepareUpdate(LAST_SYNC_INDEX, INDEX_ARTICLE_TYPE, id)
                .setDoc(map)
                .setUpsert(indexRequest.request());

        updateRequest.execute().actionGet();
    }

    private String getModifiedSince() {
        String rc = null;
        // Checking the index first avoids a search error on a fresh cluster; a missing index or
        // document yields null.
        IndicesExistsResponse existsResponse = secondaryClient.admin().indices().exists(new IndicesExistsRequest().indices(LAST_SYNC_INDEX)).actionGet();
        if (existsResponse.isExists()) {
            SearchRequestBuilder searchBuilder = secondaryClient.prepareSearch(LAST_SYNC_INDEX);
            // Post filter on _id picks the single status document shared by all writes; the search
            // waits at most TIMEOUT_MS.
            QueryBuilder filterBuilder = QueryBuilders.termQuery("_id", ES_SYNC_DOC_ID);
            searchBuilder.setPostFilter(filterBuilder);
            SearchResponse response = searchBuilder.execute().actionGet(TIMEOUT_MS);
            if (response != null && response.getHits().getTotalHits() > 0) {
                // Cast to String because every write stores a formatted date string or null here.
                rc = (String) response.getHits().getHits()[0].getSourceAsMap().get(LAST_SYNCED_DATE);
            }
        }
        return rc;
    }

    @VisibleForTesting
    public static TransportClient getTransportClient(String remoteClusterIp, int remoteClusterPort, String clusterRole) {
        // Each call builds a new client with its own connection; both clusters are expected to use
        // the same cluster name set in buildSetting.
        TransportAddress addr = new TransportAddress(new InetSocketAddress(remoteClusterIp, remoteClusterPort));
        logger.info("primary client host added: " + remoteClusterIp + ":" + remoteClusterPort);
        TransportClient client = new PreBuiltXPackTransportClient(buildSetting(clusterRole));
        client.addTransportAddress(addr);
        return client;
    }

    @VisibleForTesting
    public void setPrimaryClient(Client primaryClient) {
        this.primaryClient = primaryClient;
    }

    @VisibleForTesting
    public void setSecondaryClient(Client secondaryClient) {
        this.secondaryClient = secondaryClient;
    }

    public void setStuckTimeLimit(int stuckTimeLimit) {
        this.stuckTimeLimit = stuckTimeLimit;
    }

    @VisibleForTesting
    public void setReadyExit(boolean readyExit) {
        this.readyExit = readyExit;
    }


    /**
     * Builds the transport client settings, using the remote certificates for the primary cluster.
     *
     * @param clusterRole primary or secondary
     */
    private static Settings buildSetting(String clusterRole) {
        String userName = System.getenv().getOrDefault("ELASTIC_USERNAME", "elastic");
        String passwd = System.getenv().getOrDefault("ELASTIC_PASSWORD", "<ELASTIC_PASSWORD>");
        // Primary reads files with a remote. prefix, so its key becomes remote.tls.key in the
        // certs folder, while secondary uses tls.key there. Credentials come from ELASTIC_USERNAME
        // and ELASTIC_PASSWORD, with defaults when unset.
        String certDir = CLUSTER_ROLE_PRIMARY.equals(clusterRole) ? REMOTE_ELASTICSEARCH_CERTS_PATH : ELASTICSEARCH_CERTS_PATH;
        return Settings.builder().put(KEY_CLUSTER_NAME, ES_CLUSTER_NAME)
                .put(KEY_XPACK_SECURITY_USER, userName+":"+passwd)
                .put(KEY_XPACK_SECURITY_TRANSPORT_SSL_ENABLED, true)
                .put(KEY_XPACK_SECURITY_TRANSPORT_SSL_VERIFICATION_MODE, SSL_VERIFICATION_MODE_CERTIFICATE)
                .put(KEY_XPACK_SSL_KEY,  certDir + "tls.key")
                .put(KEY_XPACK_SSL_CERTIFICATE, certDir + "tls.crt")
                .put(KEY_XPACK_SSL_CERTIFICATE_AUTHORITIES, certDir + "ca.crt")
                .build();
    }

    @VisibleForTesting
    protected Client getPrimaryClient() {
        return primaryClient;
    }
}
