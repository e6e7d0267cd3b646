/*
 * Copies recent log records from a primary Elasticsearch cluster to a secondary one as a one-shot
 * batch, then deletes secondary day indices that are older than the retention period. main calls
 * initialize, runBatch and purgeOldIndex in that order, and all of them share static state: the
 * two clients, the bulk processor, the window end and the current scroll. Search hits are queued
 * into a BulkProcessor that sends them asynchronously, and its listener counts the outstanding
 * requests down. A single status document on both clusters records each run's start, end, outcome
 * and the timestamp up to which records were copied, which becomes the window start of the next
 * run.
 */
package com.sysavio.workflow.elasticsearch.geosync;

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
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexRequestBuilder;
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

/**
 * This class running as independent service will collect search data from primary site and save it to secondary site.
 */
public class ESGeoReplicationService {
    private static final String GEO_CONFIG_FILE = "conf/geosync.properties";

    private static final String INDEX_PREFIX = "history_logs_";
    private static final String INDEX_ENTRY_TYPE_NAME = "_doc";
    private static final String INDEX_ARTICLE_TYPE = "_doc";
    private static final String LAST_SYNC_INDEX = "lastsyncindex";

    /**
     * Serves both as the scroll keep-alive and as the wait limit for each search call.
     */
    private static final long TIMEOUT_MS = 60000;
    private static final int SEARCH_RESPONSE_SIZE = 1000;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The fixed id of the single status document in lastsyncindex, which the start, success and
     * failure writes all update.
     */
    private static final String ES_SYNC_DOC_ID = "3";
    private static final String LAST_HISTORY_GEO_SYNC_DATE = "lastHistoryGeoSyncRecordDate";

    private static final String START_HISTORY_GEO_SYNC_DATE = "startSyncDate";
    private static final String END_HISTORY_GEO_SYNC_START_DATE = "endSyncDate";
    private static final String HISTORY_GEO_SYNC_STATUS = "status";
    private static final String SYNC_STATUS_FAILED = "Failed";
    private static final String SYNC_STATUS_SUCCESS = "Successful";

    private static CommandLine cl;
    private static int syncInterval;
    private static int retentionPeriods;
    private static int flushInterval;
    /**
     * The upper bound of this run's time window, which is stored as the watermark on success.
     */
    private static long windowEnd;
    private static String scrollId;
    /**
     * The yyyy-MM-dd day of the window being copied, which chooses the target index for queued
     * hits.
     */
    private static String indexSuffix;
    private static TransportClient primaryClient;
    private static TransportClient secondaryClient;
    private static BulkProcessor bulkCache;
    private static String hostname;
    private static long syncSearchTotalHits;
    private static long currentSearchHits;
    /**
     * Incremented for each queued request and decremented by the bulk listener, so it reaches zero
     * only when every queued request has been acknowledged.
     */
    private static final AtomicLong pendingActions = new AtomicLong();
    private static volatile boolean bulkFailed;
    /**
     * Set only after the last scroll page has been queued, so a bulk that finishes early cannot
     * record success while hits are still being read.
     */
    private static volatile boolean allQueued;

    /**
     * Main controller for all actions.
     * 
     * @param args
     *            command line args
     * @throws Exception
     *             on any failure to run
     */
    public static void main(String[] args) throws Exception {
        initialize(args);
        runBatch();
        purgeOldIndex();
        // Waits five flush intervals (for example, 50 seconds when flush.interval is 10) so that
        // the periodic flushes and the listener callbacks can run. The explicit flush then sends
        // whatever is still queued.
        Thread.sleep(TimeUnit.SECONDS.toMillis(flushInterval * 5));
        bulkCache.flush();
    }

    private static void initialize(String[] args)
            throws UnknownHostException {
        System.out.println("Parameters:");
        for (String arg : args) {
            System.out.print(" <" + arg + ">");
        }
        System.out.println();

        CommandLineParser parser = new BasicParser();
        try {
            // printUsageAndExit ends the process, so cl is always set once parsing returns.
            cl = parser.parse(getOptions(), args);
        } catch (ParseException e) {
            printUsageAndExit();
        }

        validateOptions();

        // The primary client must be built before the secondary setup overwrites the shared hosts
        // and cluster.name keys. The factory reads those keys at creation time, so the later
        // overwrite does not affect the first client.
        Properties geoProperties = getProperties();
        try {
            setPrimaryClient(geoProperties);
        } catch (UnknownHostException ex) {
            System.err.println(ex.getMessage());
            throw ex;
        }

        try {
            setSecondaryClient(geoProperties);
        } catch (UnknownHostException ex) {
            System.err.println(ex.getMessage());
            throw ex;
        }

        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            System.err.println("getting hostname failed.");
        }

        System.out.println("Initializing at " + hostname +
                ", current time: " + System.currentTimeMillis());

        // If the properties file was missing, getProperties returns an empty set and these
        // parseInt calls throw NumberFormatException on the null values.
        syncInterval = Integer.parseInt(geoProperties.getProperty("sync.interval"));
        retentionPeriods = Integer.parseInt(cl.getOptionValue("rp"));
        long period = TimeUnit.MINUTES.toMillis(syncInterval);
        long now = System.currentTimeMillis();
        // Rounds the current time down to a multiple of the interval since the epoch and then
        // moves it five minutes earlier. For example, with a 15-minute interval and a time of
        // 10:37 UTC, this gives 10:30 minus 5 minutes, which is 10:25.
        windowEnd = now - (now % period) - TimeUnit.MINUTES.toMillis(5);

        int numberOfCache = Integer.parseInt(geoProperties.getProperty("number.cached.request"));
        flushInterval = Integer.parseInt(geoProperties.getProperty("flush.interval"));

        // A batch is sent once numberOfCache requests are queued or once every flushInterval
        // seconds, whichever comes first. Sending happens on the processor's own schedule, so the
        // results arrive through the listener.
        bulkCache = BulkProcessor.builder(secondaryClient, createBulkListener())
                .setBulkActions(numberOfCache)
                .setFlushInterval(TimeValue.timeValueSeconds(flushInterval))
                .build();

    }

    /**
     * Validate that a certain arg is present in the command line.
     * 
     * @param name
     *            of the property
     */
    private static void validateOption(String name) {
        // getOptionValue returns null for an option that was not given, and that case ends the
        // process with the usage text.
        if (cl.getOptionValue(name) == null) {
            System.out.println("Option '" + name + "' is required.");
            printUsageAndExit();
        }
    }

    /**
     * Validate that all required options were passed on the command line.
     */
    private static void validateOptions() {
        validateOption("pe");
        validateOption("pc");
        validateOption("se");
        validateOption("sc");
        validateOption("rp");
    }

    /**
     * Create the transport client which will collect data from primary site
     * 
     * @param properties
     *            from config file
     * @throws UnknownHostException
     *             when cannot connect to host
     */
    private static void setPrimaryClient(Properties properties) throws UnknownHostException {
        String dns = cl.getOptionValue("pe");
        String clusterName = cl.getOptionValue("pc");

        // Writes into the properties object shared with setSecondaryClient, so this setup has to
        // run before that one.
        properties.setProperty("hosts", dns);
        properties.setProperty("cluster.name", clusterName);

        System.out.println("Connecting to Primary Elasticsearch. DNS: " + dns + ", cluster: " + clusterName);
        primaryClient = TransportClientFactory.createTransportClient(properties);
    }

    /**
     * Create the transport client which will save data to secondary site
     * 
     * @param properties
     *            from config file
     * @throws UnknownHostException
     *             when cannot connect to host
     */
    private static void setSecondaryClient(Properties properties) throws UnknownHostException {
        String dns = cl.getOptionValue("se");
        String clusterName = cl.getOptionValue("sc");

        properties.setProperty("hosts", dns);
        properties.setProperty("cluster.name", clusterName);

        System.out.println("Connecting to Secondary Elasticsearch. DNS: " + dns + ", cluster: " + clusterName);
        secondaryClient = TransportClientFactory.createTransportClient(properties);
    }

    private static void printUsageAndExit() {
        HelpFormatter help = new HelpFormatter();

        help.printHelp("ESGeoReplicationService", getOptions());
        System.exit(1);
    }

    private static Options getOptions() {
        Options options = new Options();
        options.addOption("pe", "primaryes", true, "primary elasticsearch host");
        options.addOption("se", "secondaryes", true, "secondary elasticsearch host");
        options.addOption("pc", "primarycluster", true, "primary elasticsearch cluster name");
        options.addOption("sc", "secondarycluster", true, "secondary elasticsearch cluster name");
        options.addOption("rp", "retentionperiod", true, "history retention period");
        return options;
    }

    /**
     * Read in the properties from the props file.
     * 
     * @return properties
     */
    private static Properties getProperties() {
        // A missing or unreadable file is only reported. In that case the loaded or empty
        // properties are returned, and initialize then fails when it parses the numeric keys.
        Properties props = new Properties();
        try {
            FileReader reader = new FileReader(GEO_CONFIG_FILE);
            props.load(reader);
            reader.close();
        } catch (FileNotFoundException e) {
            System.err.format("Could not find properties file[%s] %s  ", GEO_CONFIG_FILE, e.getMessage());
        } catch (IOException e) {
            System.err.println("There was an error while reading properties:" + e.getMessage());
        }
        return props;
    }

    private static BulkProcessor.Listener createBulkListener() {
        return new BulkProcessor.Listener() {
            @Override
            public void beforeBulk(long id, BulkRequest request) {
                System.out.println(hostname + ": Sending " +
                        request.numberOfActions() +
                        " Bulk Request...");
            }

            @Override
            public void afterBulk(long id, BulkRequest request, Throwable t) {
                // A transport-level failure marks the whole run as failed. The watermark is then
                // left unchanged, so the next run starts again from the previous windowEnd.
                System.err.println("Bulk request failed with a throwable" + t);
                bulkFailed = true;
                logSyncFailed();
            }

            @Override
            public void afterBulk(long id, BulkRequest request, BulkResponse response) {
                if (response.hasFailures()) {
                    System.err.println("Bulk request failed: " +
                            response.buildFailureMessage());
                    bulkFailed = true;
                    logSyncFailed();
                } else {
                    System.out.println(hostname + ": Bulk request succeeded, saved " +
                            response.getItems().length +
                            " items at endtime : " + windowEnd);
                    // Once every queued request has succeeded, the stored watermark advances to
                    // windowEnd.
                    pendingActions.addAndGet(-request.numberOfActions());
                    logSyncSuccessIfComplete();
                }
            }
        };
    }

    private static void logToEs(TransportClient client, Map<String, Object> map) {
        // The update merges the map into the existing status document. When that document does not
        // exist, the upsert inserts the map as a new document under the same id.
        IndexRequestBuilder indexRequest =
                        client.prepareIndex(LAST_SYNC_INDEX, INDEX_ARTICLE_TYPE, ES_SYNC_DOC_ID)
                        .setSource(map);

        UpdateResponse response =
                        client.prepareUpdate(LAST_SYNC_INDEX, INDEX_ARTICLE_TYPE, ES_SYNC_DOC_ID)
                        .setDoc(map)
                        .setUpsert(indexRequest.request())
                        .execute()
                        .actionGet();
        
        // Only the returned id is checked, and a mismatch is logged without being thrown.
        if (response != null && ES_SYNC_DOC_ID.equals(response.getId())) {
            //successfully wrote document.
        } else {
            System.err.println("ERROR: ES did not write " + map.keySet().toString() + ".");
        }
    }

    /**
     * Returns the watermark stored as a string on the secondary status document, or 0 when there
     * is no hit or the field is absent.
     */
    private static long readTimeFromLog() {
        SearchRequestBuilder searchBuilder =
                secondaryClient.prepareSearch(LAST_SYNC_INDEX);
        QueryBuilder filterBuilder =
                QueryBuilders.termQuery("_id", ES_SYNC_DOC_ID);
        searchBuilder.setPostFilter(filterBuilder);

        SearchResponse response = searchBuilder.execute().actionGet(TIMEOUT_MS);
        if (null != response) {
            if (response.getHits().getTotalHits() > 0) {
                // The watermark is stored as a string (see logSyncSuccess), which is why it is
                // cast and parsed instead of being read as a number.
                String value = (String) response.getHits().getHits()[0].getSourceAsMap().get(LAST_HISTORY_GEO_SYNC_DATE);
                if (null != value) {
                    return Long.parseLong(value);
                }
            }
        }
        return 0L;
    }

    private static void runBatch() {
        System.out.println("Syncing is running...");
        logSyncStart();
        // With no stored watermark, windowStart is 0. Its 1970 day never matches endIndex, so the
        // run goes through catchUp, which clamps the start to the retention cutoff.
        long windowStart = readTimeFromLog();
        String startIndex = getIndexDate(windowStart);
        String endIndex = getIndexDate(windowEnd);
        // The normal path is one search when both ends fall on the same local day and the gap is
        // at most one interval. For example, with a start of 10:10, an end of 10:25 and a
        // 15-minute interval, a single search is enough. Any larger or day-crossing gap is split
        // up by catchUp.
        if (startIndex.equals(endIndex) &&
                (windowEnd - windowStart <= TimeUnit.MINUTES.toMillis(syncInterval))) {
            setupScrollSearch(windowStart, windowEnd);
            syncSearchTotalHits = currentSearchHits;
            SearchHit[] hits = getNextScrollInterval();
            while (hits.length > 0) {
                addToBulkCache(hits);
                hits = getNextScrollInterval();
            }
        } else {
            catchUp(windowStart, windowEnd);
        }
        allQueued = true;
        // With nothing to copy, no bulk will ever call back, so success has to be written here
        // directly. Otherwise the last acknowledgement may already have arrived before allQueued
        // was set, and this check covers that case.
        if (syncSearchTotalHits == 0) {
            System.out.println("No records to sync, log the sync time only");
            logSyncSuccess();
        } else {
            logSyncSuccessIfComplete();
        }
    }

    /**
     * Walks backwards from end in interval-sized windows, cut short at midnight, until the window
     * end passes start. For
     * example, with end 10:25, start 09:50 and 15 minutes, the windows are (10:10,10:25],
     * (09:55,10:10] and (09:40,09:55]. The last window can reach before start, and records re-read
     * there overwrite the same ids on the secondary site.
     */
    private static void catchUp(long start, long end) {
        // Windows older than the retention period are skipped, because purgeOldIndex would delete
        // their indices anyway.
        long cutoffDate = end -
                TimeUnit.DAYS.toMillis(retentionPeriods);
        long duration = TimeUnit.MINUTES.toMillis(syncInterval);
        long newEnd = end;
        if (start < cutoffDate) {
            start = cutoffDate;
        }
        while (newEnd >= start) {
            // The lower bound never goes before one millisecond ahead of local midnight, so every
            // window maps to exactly one day index. For example, with newEnd at 00:10 and 15
            // minutes, newStart becomes 23:59:59.999 of the previous day, and the following window
            // is (23:44:59.999, 23:59:59.999].
            long newStart = Math.max(newEnd - duration, startOfDay(newEnd) - 1);
            setupScrollSearch(newStart, newEnd);
            // Totals are summed across windows so that runBatch can tell whether anything at all
            // was found.
            syncSearchTotalHits += currentSearchHits;
            SearchHit[] hits = getNextScrollInterval();
            while (hits.length > 0) {
                addToBulkCache(hits);
                hits = getNextScrollInterval();
            }
            newEnd = newStart;
        }
    }

    private static void purgeOldIndex() {
        System.out.println("Purging is running...");
        Date date = getCutoffDate();
        AdminClient admin = secondaryClient.admin();
        try {
            MetaData metadata = admin.cluster().prepareState().get(TimeValue.timeValueMillis(TIMEOUT_MS)).getState().getMetaData();
            // Walks every concrete index on the secondary cluster. shouldBeDeleted decides which
            // ones to delete, and each delete is issued without waiting for its result.
            for (String index : metadata.getConcreteAllIndices()) {
                if (shouldBeDeleted(index, date)) {
                    System.out.println("Deleting process history index : " + index);
                    admin.indices().delete(new DeleteIndexRequest(index));
                }
            }
        } catch (Exception e) {
            System.err.println("There was an error when getting a list of indexes.");
        }
    }

    private static void setupScrollSearch(long start, long end) {
        // Selects the three log types with eventTimestamp in (start, end]. The exclusive lower
        // bound keeps a record on a window boundary from being read by both neighbouring windows.
        QueryBuilder filterBuilder = new BoolQueryBuilder()
                .must(QueryBuilders.termsQuery("logType", "nodeLog", "messageLog", "resourceLog"))
                .must(QueryBuilders.rangeQuery("eventTimestamp").gt(start).lte(end));
        SearchRequestBuilder searchBuilder =
                primaryClient.prepareSearch();
        searchBuilder.setPostFilter(filterBuilder);
        searchBuilder.setSize(SEARCH_RESPONSE_SIZE);
        searchBuilder.setScroll(new TimeValue(TIMEOUT_MS));

        SearchResponse response = searchBuilder.execute().actionGet(TIMEOUT_MS);
        // currentSearchHits is overwritten for each search, and the callers either take it
        // directly or add it to a running total.
        if (null != response.getHits()) {
            System.out.println(hostname + ": Reading " + response.getHits().getTotalHits() + 
                    " records from primary site from " + start + " to " + end);
            currentSearchHits = response.getHits().getTotalHits();
        }
        scrollId = response.getScrollId();
        // start + 1 is the first instant the range includes. When catchUp sets start to midnight
        // minus one millisecond, this names the window's own day rather than the previous day.
        indexSuffix = getIndexDate(start + 1);
        // The first page (up to 1000 hits) comes with the initial search and is queued here. Later
        // pages come from getNextScrollInterval using the scrollId saved above.
        addToBulkCache(response.getHits().getHits());
    }

    private static void addToBulkCache(SearchHit[] hits) {
        for (SearchHit hit : hits) {
            // The target index comes from the indexSuffix set by the latest setupScrollSearch.
            // Reusing the primary hit id means that records read again overwrite their earlier
            // copy instead of duplicating it.
            IndexRequestBuilder addLogRequestBuilder =
                    secondaryClient.prepareIndex(INDEX_PREFIX + indexSuffix,
                    INDEX_ENTRY_TYPE_NAME, hit.getId());
            addLogRequestBuilder.setSource(hit.getSourceAsMap());
            // The counter is incremented before the add, so a bulk that is flushed and
            // acknowledged immediately cannot push it below zero.
            pendingActions.incrementAndGet();
            bulkCache.add(addLogRequestBuilder.request());
        }
    }

    private static SearchHit[] getNextScrollInterval() {
        SearchResponse response = primaryClient.prepareSearchScroll(scrollId)
                .setScroll(new TimeValue(TIMEOUT_MS)).execute()
                .actionGet(TIMEOUT_MS);
        // An empty array signals the end of the scroll and ends the callers' paging loops.
        return response.getHits().getHits();
    }

    /**
     * Formats in the JVM default time zone, which is the same zone that startOfDay uses for day
     * boundaries.
     */
    private static String getIndexDate(long timeInMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(timeInMillis));
    }

    private static long startOfDay(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static Date getCutoffDate() {
        return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionPeriods));
    }

    private static boolean shouldBeDeleted(String index, Date date) {
        // Indices whose names lack the prefix, such as lastsyncindex, are never deleted.
        if (!index.contains(INDEX_PREFIX)) {
            return false;
        }
        String indexDate = index.substring(INDEX_PREFIX.length());
        try {
            Date date1 = toDateOnly(indexDate);
            // Formatting and re-parsing the cutoff truncates it to midnight, so whole days are
            // compared. An index dated on the cutoff day itself is kept, and only earlier days are
            // deleted.
            Date cutoff = toDateOnly(DATE_FORMAT.format(date));
            if (date1.before(cutoff)) {
                return true;
            }
        } catch (java.text.ParseException e) {
            // A suffix that cannot be parsed as yyyy-MM-dd is reported, and its index is kept.
            System.err.println("There is a parse error in the date format of the index " + index);
        }
        return false;
    }

    private static Date toDateOnly(String dateStr) throws java.text.ParseException {
        return DATE_FORMAT.parse(dateStr);
    }

    /**
     * This is the only place the watermark advances. It is written to both clusters, but
     * readTimeFromLog reads it only from the secondary cluster.
     */
    private static void logSyncSuccess() {
        Map<String, Object> kv = new HashMap<>(3);
        kv.put(LAST_HISTORY_GEO_SYNC_DATE, String.valueOf(windowEnd));
        kv.put(END_HISTORY_GEO_SYNC_START_DATE, SDF.format(new Date()));
        kv.put(HISTORY_GEO_SYNC_STATUS, SYNC_STATUS_SUCCESS);
        logToEs(secondaryClient, kv);
        logToEs(primaryClient, kv);
    }

    private static void logSyncSuccessIfComplete() {
        // Success requires all three conditions at once. It can be reached either from runBatch
        // once queuing ends or from the listener when the last bulk is acknowledged.
        if (allQueued && !bulkFailed && pendingActions.get() == 0) {
            logSyncSuccess();
        }
    }

    private static void logSyncStart() {
        // Overwrites only the start time, end time and status fields, leaving the stored watermark
        // in place for readTimeFromLog.
        Map<String, Object> kv = new HashMap<>(3);
        kv.put(START_HISTORY_GEO_SYNC_DATE, SDF.format(new Date()));
        kv.put(END_HISTORY_GEO_SYNC_START_DATE, "");
        kv.put(HISTORY_GEO_SYNC_STATUS, "");
        logToEs(secondaryClient, kv);
        logToEs(primaryClient, kv);
    }

    private static void logSyncFailed() {
        // Records the failure but leaves the watermark unchanged, so the next run copies the same
        // window again.
        Map<String, Object> kv = new HashMap<>(2);
        kv.put(END_HISTORY_GEO_SYNC_START_DATE, SDF.format(new Date()));
        kv.put(HISTORY_GEO_SYNC_STATUS, SYNC_STATUS_FAILED);
        logToEs(secondaryClient, kv);
        logToEs(primaryClient, kv);
    }
}
