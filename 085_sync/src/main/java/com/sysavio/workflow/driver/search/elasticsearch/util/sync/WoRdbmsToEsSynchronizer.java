package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.workflow.driver.internal.ConfFolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Synchronises work orders from the workflow database into Elasticsearch. A DBReader queues the ids
 * of the work orders modified since a given time and caches their rows; an ESSynchronizer drains
 * the queue and writes the work order documents; the bookmark file shows how far the run is.
 */
public class WoRdbmsToEsSynchronizer {
    private static final Logger logger = Logger.getLogger(WoRdbmsToEsSynchronizer.class);

    /** End marker that the reader puts on the queue after the last work order id. */
    public static final long LAST_RECORD = -1L;

    /** Number of work order ids the queue holds before the reader waits for the writers. */
    private static final int QUEUE_LIMIT = 100000;

    /** One writer at a time, so batches are written in the order read and the bookmark only descends. */
    private static final int CONCURRENCY = 1;

    /** Value of the id, id file and status filters of the reader that selects every work order. */
    private static final String NO_FILTER = "-1";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Marks the search service as run by this tool: a failed save is not kept in the cluster for later. */
    private static final String SYNC_UTIL_PROPERTY = "workflow.elasticsearch.sync.util";

    private static final String CUSTOM_MAPPING_FILE = "custom_wfs_mappings.json";

    /** Number of work orders to synchronise, set by the reader. */
    public static volatile int totalCount;

    /** Number of work orders handed to Elasticsearch. */
    public static final AtomicInteger savedCount = new AtomicInteger();

    /** Process variables that the custom mapping file adds to the work order index. */
    public static final Set<String> customMappingFields = new CopyOnWriteArraySet<String>();

    /**
     * Synchronises every work order modified since the given time.
     * @param modifiedSince "yyyy-MM-dd HH:mm:ss", or null to synchronise all work orders
     */
    public static void geoSync(String modifiedSince) throws Exception {
        Date startTime = modifiedSince == null ? new Date(0L) : new SimpleDateFormat(DATE_FORMAT).parse(modifiedSince);
        System.setProperty(SYNC_UTIL_PROPERTY, "true");
        Activator activator = new Activator();
        activator.start();
        try {
            totalCount = 0;
            savedCount.set(0);
            loadCustomMappingFields();
            GeoSynchronizer.WORKFLOW_FOLDER.mkdirs();
            Bookmark bookmark = new Bookmark(GeoSynchronizer.WORKFLOW_BOOKMARK_TXT);
            BlockingQueue<Long> woQueue = new LinkedBlockingQueue<Long>(QUEUE_LIMIT);
            Map<Long, Object[]> workOrderData = new ConcurrentHashMap<Long, Object[]>();
            Map<Long, Object[]> tokenData = new ConcurrentHashMap<Long, Object[]>();
            Map<Long, String> templates = new ConcurrentHashMap<Long, String>();
            Map<String, List<Object[]>> variables = new ConcurrentHashMap<String, List<Object[]>>();

            Thread reader = new Thread(new DBReader(woQueue, startTime, QUEUE_LIMIT, bookmark, NO_FILTER, NO_FILTER, NO_FILTER,
                    workOrderData, tokenData, templates, variables), "wo-db-reader");
            Thread writer = new Thread(new ESSynchronizer(woQueue, CONCURRENCY, bookmark, workOrderData, tokenData, templates,
                    variables), "wo-es-synchronizer");
            reader.start();
            writer.start();
            reader.join();
            writer.join();
            logger.info("Synchronized " + savedCount.get() + " of " + totalCount + " work orders modified since " + startTime);
        } finally {
            activator.stop();
        }
    }

    /**
     * Reads the field names of the custom mapping file in the workflow configuration folder, as the
     * search service does. A missing file leaves no custom field.
     */
    private static void loadCustomMappingFields() throws Exception {
        customMappingFields.clear();
        File file = new File(ConfFolder.getWFConfFolder(), CUSTOM_MAPPING_FILE);
        if (file.exists()) {
            Iterator<String> fields = new ObjectMapper().readTree(file).findPath("properties").fieldNames();
            while (fields.hasNext()) {
                customMappingFields.add(fields.next());
            }
        }
    }
}
