/*
 * Copies history log records of the node, message and resource log types from a primary
 * Elasticsearch cluster into day-named indexes on a secondary cluster, keeps a progress record in
 * both clusters, and deletes secondary indexes older than a retention period. A run goes through
 * initialize, batchSync, purgeOldIndex, cacheFlush and verifySyncSuccess in that order. initialize
 * reads options and a properties file, opens both transport clients and fixes the window end.
 * batchSync reads the last synced time from the secondary, scrolls through the primary and queues
 * index requests in a BulkProcessor, and verifySyncSuccess records the outcome. Instance fields
 * carry the window bounds, scroll id and target index suffix between methods, and the bulk
 * listener sets hasFailed as batches return.
 */
package com.sysavio.workflow.elasticsearch.geosync;

import com.google.common.annotations.VisibleForTesting;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.AdminClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

/* For geo-replication of elastic search from a source cluster to a destination cluster
 * Limitation: it will only sync history log data. Meta data such as object settings or index settings will not be transferred.
 *
 */
public class ESGeoReplicationService {

    /**
     * Relative path, so the properties file is looked up from the process working directory.
     */
    private static final String GEO_CONFIG_FILE = "conf/geosync.properties";
    private static final String INDEX_PREFIX = "history_logs_";
    private static final String INDEX_ENTRY_TYPE_NAME = "_doc";
    private static final String INDEX_ARTICLE_TYPE = "_doc";
    private static final String LAST_SYNC_INDEX = "lastsyncindex";
    /**
     * Used both as the wait limit for blocking calls and as the scroll keep-alive between page
     * requests.
     */
    private static final long TIMEOUT_MS = 60000; //60 seconds
    /**
     * Page size of the first search; later scroll pages use the same size.
     */
    private static final int SEARCH_RESPONSE_SIZE = 1000; // 1000 records per search response
    /**
     * Id of the progress document in the lastsyncindex index; ES_REINDEX_DOC_ID appends a fixed
     * suffix to it to name a second status document.
     */
    private static final String ES_SYNC_DOC_ID = "wohistory";
    private static final String ES_REINDEX_DOC_ID = ES_SYNC_DOC_ID+"reindex";
    /**
     * Field names of the progress document; the last-synced time is stored as a string of epoch
     * milliseconds and parsed back by readTimeFromLog.
     */
    private static final String LAST_HISTORY_GEO_SYNC_DATE = "lastHistoryGeoSyncRecordDate";
    private static final String START_HISTORY_GEO_SYNC_DATE = "startSyncDate";
    private static final String END_HISTORY_GEO_SYNC_START_DATE = "endSyncDate";
    private static final String HISTORY_GEO_SYNC_STATUS = "status";
    private static final String SYNC_STATUS_FAILED = "Failed";
    private static final String SYNC_STATUS_SUCCESS = "Succeed";
    /**
     * Default transport port that getPort returns when no port option is given.
     */
    private static final String TRANSPORT_CLIENT_PORT = "9300";
    private static final String KEY_CLUSTER_NAME = "cluster.name";
    private static final String KEY_HOST = "hosts";
    private static final String KEY_PORT = "client.port";
    private static final String ABRIDGE_NAME_SYNC_ALL = "sa";
    /**
     * shortDateFormat parses and formats index-name dates in shouldBeDeleted; simpleDateFormat
     * stamps start and end times into the progress document. Both follow the JVM default time
     * zone.
     */
    private final SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private CommandLine commandLine;
    /**
     * Minutes, from sync.interval; sets the window alignment in getWindowEnd and the catch-up
     * slice length.
     */
    private long syncInterval;
    /**
     * Days, from the rp option; bounds how far back catchUp copies and which indexes purgeOldIndex
     * deletes.
     */
    private int retentionPeriods;
    /**
     * Seconds between automatic bulk flushes; cacheFlush waits five times this before its final
     * flush.
     */
    private long flushInterval;
    /**
     * Epoch milliseconds. windowEnd is fixed once in initialize and windowStart is read from the
     * progress record in runBatch; on success windowEnd becomes the next run's start, on failure
     * windowStart is written back so the same window is retried.
     */
    private long windowEnd;
    private long windowStart;
    private boolean hasFailed = false;
    /**
     * Scroll id and index suffix of the search in progress; every setupScrollSearch call
     * overwrites both, so searches must run one after another.
     */
    private String scrollId;
    private String indexSuffix;
    @VisibleForTesting
    TransportClient primaryClient;
    @VisibleForTesting
    TransportClient secondaryClient;
    private BulkProcessor bulkCache;
    private String hostname;
    /**
     * syncSearchTotalHits sums the totals reported by the searches of this run, while
     * currentSearchHits holds only the latest search's total.
     */
    private long syncSearchTotalHits;
    private long currentSearchHits;
    private static final Logger logger = Logger.getLogger(ESGeoReplicationService.class);

    /**
     * An exception skips the remaining steps and is only logged, and the finally block closes
     * whichever clients were opened. cacheFlush runs before verifySyncSuccess so bulk failures
     * reported by the listener can set hasFailed before the outcome is decided.
     */
    public static void main(String[] args) {
        ESGeoReplicationService geosync = new ESGeoReplicationService();
        try {
            geosync.initialize(args);
            geosync.batchSync();
            geosync.purgeOldIndex();
            geosync.cacheFlush();
            geosync.verifySyncSuccess();
        } catch (Exception e) {
            logger.error(e);
        } finally {
            geosync.closeClients();
        }
    }

    public void closeClients() {
        // Each client is checked for null because initialize can throw before one or both are
        // created.
        if (primaryClient != null) {
            primaryClient.close();
        }
        if (secondaryClient != null) {
            secondaryClient.close();
        }
    }

    public void cacheFlush() throws InterruptedException {
        // Sleeps five flush intervals so scheduled flushes can run, then sends whatever is still
        // queued; with a 10-second flushInterval the wait is 50 seconds.
        Thread.sleep(TimeUnit.SECONDS.toMillis(flushInterval * 5));
        bulkCache.flush();
    }

    public void initialize(String[] args) throws UnknownHostException {
        // show parameters
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Parameters:");
        for (String arg : args) {
            stringBuilder.append(" <" + arg + ">");
        }

        logger.info(stringBuilder.toString());

        CommandLineParser parser = new BasicParser();
        try {
            // A parse error prints the usage and ends the process with status 1, so commandLine is
            // set past this point.
            commandLine = parser.parse(getOptions(), args);
        } catch (ParseException e) {
            printUsageAndExit();
        }

        // validate the required options
        validateOptions();

        //general properties setting
        Properties geoProperties = getProperties();

        //Connect the primary es:
        try {
            // Both clients are built from the same Properties object; setSecondaryClient
            // overwrites the host, cluster and port keys written here, so the primary client must
            // be created first.
            setPrimaryClient(geoProperties);
        } catch (UnknownHostException ex) {
            logger.error(ex.getMessage());
            throw ex;
        }

        //Connect the secondary es:
        try {
            setSecondaryClient(geoProperties);
        } catch (UnknownHostException ex) {
            logger.error(ex.getMessage());
            throw ex;
        }

        //gives a warning if the localhost can not be fetched, and keep sync
        try {
            // A failed lookup leaves hostname null; it appears only in log messages, so syncing
            // goes on.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("getting hostname failed.");
        }

        logger.info("Initializing at " + hostname + ", current time: " + System.currentTimeMillis());

        // syncInterval must be set before getWindowEnd, which reads it. A key missing from the
        // properties makes these parses throw NumberFormatException.
        syncInterval = Long.parseLong(geoProperties.getProperty("sync.interval"));
        retentionPeriods = Integer.parseInt(commandLine.getOptionValue("rp"));
        windowEnd = getWindowEnd();

        // Number of queued index requests after which the BulkProcessor sends a batch to the
        // secondary cluster.
        int numberOfCache = Integer.parseInt(geoProperties.getProperty("number.cached.request"));
        flushInterval = Long.parseLong(geoProperties.getProperty("flush.interval"));

        //initialize a buffer to cache the CRUD requests
        bulkCache = BulkProcessor.builder(secondaryClient, createBulkListener())
                .setBulkActions(numberOfCache)//total number of actions
                .setFlushInterval(TimeValue.timeValueSeconds(flushInterval))//How often to flush the pending bulk actions.
                .build();
    }

    //get current window end time for job sync -sa sync all
    @VisibleForTesting
    long getWindowEnd() {
        // Unless sa is a positive number, rounds the current time down to a multiple of the
        // interval counted from the epoch and steps back five more minutes. With a 15-minute
        // interval and 10:07:30 UTC it rounds to 10:00 and returns 9:55. syncInterval must be
        // positive, since a zero interval makes the modulo throw ArithmeticException.
        long now = System.currentTimeMillis();
        long interval = TimeUnit.MINUTES.toMillis(syncInterval);
        if (null != commandLine.getOptionValue(ABRIDGE_NAME_SYNC_ALL)) {
            // A non-numeric sa value throws NumberFormatException; zero or a negative value falls
            // through to the aligned end.
            boolean isSyncAllNow = Integer.parseInt(commandLine.getOptionValue(ABRIDGE_NAME_SYNC_ALL)) > 0;
            if (isSyncAllNow)
                return now;
        }
        return now - now % interval - TimeUnit.MINUTES.toMillis(5);
    }

    // set the connection es port
    @VisibleForTesting
    String getPort(String name) {
        if (null != commandLine.getOptionValue(name)) {
            return commandLine.getOptionValue(name);
        }
        return TRANSPORT_CLIENT_PORT;
    }

    private void validateOption(String name) {
        // Exits on the first missing option, so later missing ones are not reported.
        if (commandLine.getOptionValue(name) == null) {
            logger.info("Option '" + name + "' is required.");
            printUsageAndExit();
        }
    }

    private void validateOptions() {
        validateOption("pe");
        validateOption("pc");
        validateOption("se");
        validateOption("sc");
        validateOption("rp");
    }

    //set primary client
    @VisibleForTesting
    void setPrimaryClient(Properties properties) throws UnknownHostException {
        String host = commandLine.getOptionValue("pe");
        String clusterName = commandLine.getOptionValue("pc");
        String port = getPort("pport");

        properties.setProperty(KEY_HOST, host);
        properties.setProperty(KEY_CLUSTER_NAME, clusterName);
        properties.setProperty(KEY_PORT, port);

        logger.info("Connecting to Primary Elasticsearch. Host: " + host + ":" + port + ", cluster: " + clusterName);
        primaryClient = TransportClientFactory.createTransportClient(properties, "Primary");

    }

    //set secondary client
    @VisibleForTesting
    void setSecondaryClient(Properties properties) throws UnknownHostException {
        String host = commandLine.getOptionValue("se");
        String clusterName = commandLine.getOptionValue("sc");
        String port = getPort("sport");

        properties.setProperty(KEY_HOST, host);
        properties.setProperty(KEY_CLUSTER_NAME, clusterName);
        properties.setProperty(KEY_PORT, port);

        logger.info("Connecting to Secondary Elasticsearch. Host: " + host + ":" + port + ", cluster: " + clusterName);

        secondaryClient = TransportClientFactory.createTransportClient(properties, "Secondary");
    }

    private void printUsageAndExit() {
        // Ends the JVM with status 1 after printing help for the options from getOptions.
        HelpFormatter help = new HelpFormatter();
        help.printHelp("ESGeoReplicationService", getOptions());
        System.exit(1);
    }

    @VisibleForTesting
    Options getOptions() {
        // Each option takes a value; sa only counts when given, and any positive value makes
        // getWindowEnd use the current time.
        Options options = new Options();
        options.addOption("pe", "primaryes", true,
                "primary elasticsearch host");
        options.addOption("se", "secondaryes", true,
                "secondary elasticsearch host");
        options.addOption("pc", "primarycluster", true,
                "primary elasticsearch cluster name");
        options.addOption("sc", "secondarycluster", true,
                "secondary elasticsearch cluster name");
        options.addOption("rp", "retentionperiod", true,
                "history retention period");

        options.addOption("pport", "primaryesp", true,
                "primary elasticsearch port");
        options.addOption("sport", "secondaryesp", true,
                "secondary elasticsearch port");
        options.addOption(ABRIDGE_NAME_SYNC_ALL, "syncall", true,
                "sync all elasticsearch data");

        return options;
    }

    private Properties getProperties() {
        Properties props = new Properties();
        FileReader reader;
        try {
            // On a missing or unreadable file the error is only logged and an empty or partial set
            // is returned, so later required keys come back null.
            reader = new FileReader(GEO_CONFIG_FILE);
            props.load(reader);
            reader.close();
        }
        catch (FileNotFoundException e) {
            logger.error(String.format("Could not find properties file[%s] %s  ", GEO_CONFIG_FILE, e.getMessage()));
        }
        catch (IOException e) {
            logger.error("There was an error while reading properties:" + e.getMessage());
        }
        return props;
    }

    //bulk listener that logs each bulk and records failures
    private BulkProcessor.Listener createBulkListener() {
        // The BulkProcessor calls this listener for each batch it sends, and failures go through
        // logSyncFailed, which also sets hasFailed.
        return new BulkProcessor.Listener() {
            public void beforeBulk(long id, BulkRequest request) {
                logger.info(hostname + ": Sending " + request.numberOfActions() + " Bulk Request...");
            }

            public void afterBulk(long id, BulkRequest request, Throwable t) {
                // Called when the whole batch request failed, for example on a connection error;
                // its requests are not retried here.
                logger.error("Bulk request failed with a throwable" + t);
                logSyncFailed();
            }

            public void afterBulk(long id, BulkRequest request, BulkResponse response) {
                // A batch counts as failed if any single item failed, even when other items were
                // stored.
                if (response.hasFailures()) {
                    logger.error("Bulk request failed: " + response.buildFailureMessage());
                    logSyncFailed();
                } else {
                    logger.info(hostname + ": Bulk request succeeded, saved " + response.getItems().length + " items at endtime : " + windowEnd);
                }
            }
        };
    }

    private void logToEs(TransportClient client, Map<String, Object> map) {
        // Upsert: if the progress document exists only the given fields are merged into it,
        // leaving others such as lastHistoryGeoSyncRecordDate unchanged; otherwise it is created
        // from the same map.
        IndexRequestBuilder indexRequest = client.prepareIndex(LAST_SYNC_INDEX, INDEX_ENTRY_TYPE_NAME, ES_SYNC_DOC_ID).setSource(map);
        UpdateResponse response = client.prepareUpdate(LAST_SYNC_INDEX, INDEX_ENTRY_TYPE_NAME, ES_SYNC_DOC_ID)
                .setDoc(map)
                .setUpsert(indexRequest.request())
                .execute()
                .actionGet();
        // A missing response or one for another id is only logged; no exception is raised.
        if (response == null || !ES_SYNC_DOC_ID.equals(response.getId())) {
            logger.error("ERROR: ES did not write " + map.keySet().toString() + ".");
        }
    }

    //check the reindex successed or not
    @VisibleForTesting
    boolean isReindexStatusSuccessed() {
        // Reads the status field of the reindex document on the secondary; this class only reads
        // that document. Any other status, or no document, gives false.
        SearchRequestBuilder searchBuilder = secondaryClient.prepareSearch(LAST_SYNC_INDEX);
        QueryBuilder filterBuilder = QueryBuilders.termQuery("_id", ES_REINDEX_DOC_ID);
        searchBuilder.setPostFilter(filterBuilder);
        SearchResponse response = searchBuilder.execute().actionGet(TIMEOUT_MS);
        if (response != null && response.getHits().getTotalHits() > 0) {
            String status = (String) response.getHits().getHits()[0].getSourceAsMap().get("status");
            if (SYNC_STATUS_SUCCESS.equals(status))
                return true;
        }
        return false;
    }

    //read the last sync date
    private long readTimeFromLog() {
        SearchRequestBuilder searchBuilder = secondaryClient.prepareSearch(LAST_SYNC_INDEX);
        // Looks up the progress document on the secondary by id; the stored value is a string, so
        // it is parsed back to a long.
        QueryBuilder filterBuilder = QueryBuilders.termQuery("_id", ES_SYNC_DOC_ID);
        searchBuilder.setPostFilter(filterBuilder);
        SearchResponse response = searchBuilder.execute().actionGet(TIMEOUT_MS);
        if (response != null && response.getHits().getTotalHits() > 0) {
            String value = (String) response.getHits().getHits()[0].getSourceAsMap().get(LAST_HISTORY_GEO_SYNC_DATE);
            if (value != null) {
                return Long.parseLong(value);
            }
        }
        // Zero when there is no record yet, which makes runBatch catch up, with the start raised
        // to the retention cutoff.
        return 0;
    }

    //sync wrap
    @VisibleForTesting
    void batchSync() {
        try {
            runBatch();
        } catch (Exception ex) {
            // A failure record is written only once some hits were counted; an earlier exception
            // leaves the record as logSyncStart wrote it. Rethrowing makes main skip the remaining
            // steps.
            if (syncSearchTotalHits != 0) {
                logSyncFailed();
            }
            logger.info("Execute the runBatch exception, please check your primary or secondary Elasticsearch status.");
            logger.error(ex.getMessage());
            throw ex;
        }
    }

    //sync the history data
    private void runBatch() {
        logger.info("Syncing is running...");
        // Marks the run as started in both clusters before the start time is read.
        this.logSyncStart();

        /*read window start time from the last sync record*/
        windowStart = readTimeFromLog();

        // Catch-up runs when the window crosses a day or is longer than one interval. With a
        // 15-minute interval, a start of 9:40 and an end of 9:55 on the same day give one search;
        // a start of 9:25 gives 30 minutes and goes to catchUp.
        String startIndex = getIndexDate(windowStart);
        String endIndex = getIndexDate(windowEnd);
        /*read the data from startIndex to endIndex*/
        if ((!startIndex.equals(endIndex)) || (windowEnd - windowStart > TimeUnit.MINUTES.toMillis(syncInterval))) {
            catchUp(windowStart, windowEnd);
        } else {
            setupScrollSearch(windowStart, windowEnd);
            // A single search, so its total replaces syncSearchTotalHits rather than adding to it.
            syncSearchTotalHits = currentSearchHits;
            SearchHit[] scrollIntervalHit = getNextScrollInterval();
            // Stops when a scroll page comes back empty; the scroll is then cleared on the primary
            // to free its context.
            while (scrollIntervalHit.length > 0) {
                addToBulkCache(scrollIntervalHit);
                scrollIntervalHit = getNextScrollInterval();
            }
            ClearScrollResponse clearScrollResponse = primaryClient.prepareClearScroll()
                    .addScrollId(scrollId)
                    .get();
            if (!clearScrollResponse.isSucceeded()) {
                logger.error("Fail to clear scroll [id: " + scrollId + "]");
            }
        }

        if (syncSearchTotalHits == 0) {
            logger.info("No records to sync, log the sync time only");
        }
    }

    private void catchUp(long start, long end) {
        // Records older than the retention period are not copied: with 30 days retention, an
        // earlier start is raised to 30 days before the window end.
        long cutoff = end - TimeUnit.DAYS.toMillis(retentionPeriods);
        long duration = TimeUnit.MINUTES.toMillis(syncInterval);
        if (start < cutoff) {
            start = cutoff;
        }

        long currentEnd = end;
        // Walks backwards from end in steps of one interval, with each slice covering (currentEnd
        // - duration, currentEnd], cut short at midnight so that no slice spans two days. The loop
        // also runs when currentEnd equals start, so the last slice reaches up to one interval
        // before start. For start 9:00, end 10:00 and a 15-minute interval, the last slice is
        // (8:45, 9:00]. Re-copied records reuse their source id, so they overwrite rather than
        // duplicate.
        for (long currentStart; currentEnd >= start; currentEnd = currentStart) {
            // At a midnight boundary, with currentEnd at 00:10 and a 15-minute interval, the lower
            // bound is one millisecond before midnight, so the slice covers 00:00 to 00:10 and the
            // next slice ends at 23:59:59.999 of the day before.
            currentStart = Math.max(currentEnd - duration, startOfDay(currentEnd) - 1);
            setupScrollSearch(currentStart, currentEnd);
            // Totals add up across slices so batchSync and verifySyncSuccess see the whole
            // catch-up count.
            syncSearchTotalHits = syncSearchTotalHits + currentSearchHits;
            SearchHit[] scrollIntervalHit = getNextScrollInterval();
            while (scrollIntervalHit.length > 0) {
                addToBulkCache(scrollIntervalHit);
                scrollIntervalHit = getNextScrollInterval();
            }

            ClearScrollResponse clearScrollResponse = primaryClient.prepareClearScroll()
                    .addScrollId(scrollId)
                    .get();
            if (!clearScrollResponse.isSucceeded()) {
                logger.error("Fail to clear scroll [id: " + scrollId + "]");
            }
        }
    }

    private void purgeOldIndex() {
        // Works on the secondary only. Any exception stops the loop and is logged with a generic
        // message, so later indexes wait for the next run.
        logger.info("Purging is running...");
        Date date = getCutoffDate();
        AdminClient admin = secondaryClient.admin();
        try {
            String[] names;
            MetaData metadata = admin.cluster()
                    .prepareState()
                    .get(TimeValue.timeValueMillis(TIMEOUT_MS))
                    .getState()
                    .getMetaData();
            // Each concrete index on the cluster is checked; shouldBeDeleted picks only history
            // log indexes dated before the cutoff day.
            names = metadata.getConcreteAllIndices();

            for (String index : names) {
                if (shouldBeDeleted(index, date)) {
                    logger.info("Deleting process history index : " + index);
                    // The delete request is issued without waiting for its result.
                    admin.indices().delete(new DeleteIndexRequest(index));
                }
            }
        } catch (Exception e) {
            logger.error("There was an error when getting a list of indexes.");
        }
    }

    //search the data
    private void setupScrollSearch(long start, long end) {
        long intervalBegin = start;
        long intervalEnd = end;
        //log types within the window (begin, end]
        QueryBuilder filterBuilder = new BoolQueryBuilder()
                .must(QueryBuilders.termsQuery("logType", new String[]{"nodeLog", "messageLog", "resourceLog"}))
                .must(QueryBuilders.rangeQuery("eventTimestamp").gt(intervalBegin).lte(intervalEnd));

        // No index is named, so the search covers every index on the primary and relies on the log
        // type and timestamp filters.
        SearchRequestBuilder searchBuilder = primaryClient.prepareSearch();
        searchBuilder.setPostFilter(filterBuilder);
        searchBuilder.setSize(SEARCH_RESPONSE_SIZE);
        searchBuilder.setScroll(new TimeValue(TIMEOUT_MS));
        SearchResponse response = searchBuilder.execute().actionGet(TIMEOUT_MS);
        // currentSearchHits keeps its previous value if no hits object comes back.
        if (response.getHits() != null) {
            logger.info(hostname + ": Reading " + response.getHits().getTotalHits() + " records from primary site from " + intervalBegin + " to " + intervalEnd);
            currentSearchHits = response.getHits().getTotalHits();
        }
        scrollId = response.getScrollId();
        // Must be set before the first addToBulkCache call, because every hit from this search and
        // its later scroll pages goes into the index named by the day of the interval's first
        // millisecond. The day follows the JVM default time zone.
        indexSuffix = getIndexDate(intervalBegin + 1);
        // The first page is queued here; callers fetch the rest with getNextScrollInterval.
        addToBulkCache(response.getHits().getHits());
    }

    private void addToBulkCache(SearchHit[] hits) {
        for (SearchHit hit : hits) {
            // Reuses the source document id, so copying the same record twice replaces it instead
            // of adding a duplicate.
            IndexRequestBuilder addLogRequestBuilder = secondaryClient.prepareIndex(INDEX_PREFIX + indexSuffix, INDEX_ENTRY_TYPE_NAME, hit.getId());
            addLogRequestBuilder.setSource(hit.getSourceAsMap());
            // Requests are only queued here; the BulkProcessor sends them when the action count or
            // the flush interval is reached.
            bulkCache.add(addLogRequestBuilder.request());
        }
    }

    private SearchHit[] getNextScrollInterval() {
        // Each call renews the scroll keep-alive for another TIMEOUT_MS and reuses the id from
        // setupScrollSearch.
        SearchResponse response = primaryClient.prepareSearchScroll(scrollId)
                .setScroll(new TimeValue(TIMEOUT_MS))
                .execute()
                .actionGet(TIMEOUT_MS);
        return response.getHits().getHits();
    }

    private String getIndexDate(long timeInMillis) {
        // Uses the JVM default time zone, as startOfDay does, so slice bounds and index names
        // agree on where a day starts.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(timeInMillis));
    }

    private long startOfDay(long timeInMillis) {
        // Returns local midnight of the day holding the given instant.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    //get the Expired date
    private Date getCutoffDate() {
        // Now minus the retention period in days; shouldBeDeleted compares only its date part.
        return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionPeriods));
    }

    //check the Expired date
    private boolean shouldBeDeleted(String index, Date date) {
        // scope in history log indexes only.
        if (!index.contains(INDEX_PREFIX)) {
            return false;
        }
        // The text after the prefix must be a yyyy-MM-dd date. With 7 days retention, an index
        // dated eight days back is deleted, while one dated exactly seven days back is kept
        // because before() is strict.
        String indexDate = index.substring(INDEX_PREFIX.length());
        try {
            Date date1 = toDateOnly(indexDate);
            Date cutoff = toDateOnly(shortDateFormat.format(date));
            if (date1.before(cutoff)) {
                return true;
            }
        } catch (java.text.ParseException e) {
            // An unparseable suffix is logged and the index kept.
            logger.error("There is a parse error in the date format of the index " + index);
        }

        return false;

    }

    private Date toDateOnly(String dateStr) throws java.text.ParseException {
        return shortDateFormat.parse(dateStr);
    }

    @VisibleForTesting
    boolean verifySyncSuccess() {
        // hasFailed, set by logSyncFailed from batchSync or the bulk listener, means a failure
        // record was already written, so no further record is made.
        if (hasFailed) {
            return false;
        }
        // After copying, the run counts as successful only if the reindex document reports
        // success; either way windowEnd is stored, so the next run starts after it.
        if (isReindexStatusSuccessed()) {
            logger.info("workorder history sync " + this.syncSearchTotalHits + " docs Successed.");
            this.logSyncSuccess();
            return true;
        } else {
            logger.info("workorder history sync " + this.syncSearchTotalHits + " docs Successed, but reindex Failed.");
            this.logSyncSuccessReindexFailed();
            return false;
        }
    }

    private void logSyncSuccess() {
        //Write the geo log record
        Map<String, Object> kv = new HashMap<>(3);
        // windowEnd becomes the next run's start; it is stored as a string to match
        // readTimeFromLog.
        kv.put(LAST_HISTORY_GEO_SYNC_DATE, String.valueOf(this.windowEnd));
        kv.put(END_HISTORY_GEO_SYNC_START_DATE, simpleDateFormat.format(new Date()));
        kv.put(HISTORY_GEO_SYNC_STATUS, SYNC_STATUS_SUCCESS);
        // Both clusters get the same record, while readTimeFromLog reads only the secondary's
        // copy.
        logToEs(secondaryClient, kv);
        logToEs(primaryClient, kv);
    }

    private void logSyncStart() {
        //Write the geo log record
        Map<String, Object> kv = new HashMap<>(3);
        // A blank end date and status mark a run in progress; the last-synced time is not in the
        // map, so the upsert keeps the stored value.
        kv.put(START_HISTORY_GEO_SYNC_DATE, simpleDateFormat.format(new Date()));
        kv.put(END_HISTORY_GEO_SYNC_START_DATE, "");
        kv.put(HISTORY_GEO_SYNC_STATUS, "");
        logToEs(secondaryClient, kv);
        logToEs(primaryClient, kv);
    }

    private void logSyncSuccessReindexFailed() {
        //Write the geo log record
        Map<String, Object> kv = new HashMap<>(3);
        kv.put(LAST_HISTORY_GEO_SYNC_DATE, String.valueOf(this.windowEnd));
        kv.put(END_HISTORY_GEO_SYNC_START_DATE, simpleDateFormat.format(new Date()));
        // Status is Failed, but the last-synced time still advances, so the copied window is not
        // repeated.
        kv.put(HISTORY_GEO_SYNC_STATUS, SYNC_STATUS_FAILED);
        logToEs(secondaryClient, kv);
        logToEs(primaryClient, kv);
    }

    private void logSyncFailed() {
        hasFailed = true;

        //Write the geo log record value means last time that success sync
        Map<String, Object> kv = new HashMap<>(3);
        // windowStart is stored back so the next run covers this window again; if it was zero, the
        // next run again catches up from the retention cutoff.
        kv.put(LAST_HISTORY_GEO_SYNC_DATE, String.valueOf(this.windowStart));
        kv.put(END_HISTORY_GEO_SYNC_START_DATE, simpleDateFormat.format(new Date()));
        kv.put(HISTORY_GEO_SYNC_STATUS, SYNC_STATUS_FAILED);
        logToEs(secondaryClient, kv);
        logToEs(primaryClient, kv);
    }


    //====================================================================================
    //get set methods
    //====================================================================================
    public CommandLine getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public void setSyncInterval(long syncInterval) {
        // Minutes; must be set before getWindowEnd is called, since it takes a modulo by this
        // interval.
        this.syncInterval = syncInterval;
    }

    public boolean isHasFailed() {
        return hasFailed;
    }

    public void setHasFailed(boolean hasFailed) {
        // Setting this to true makes verifySyncSuccess return false without querying the
        // secondary.
        this.hasFailed = hasFailed;
    }
}
