package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import com.ericsson.neptune.es.CmsTransportClient;
import com.google.common.collect.Lists;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.driver.search.elasticsearch.WfsEsParameters;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * This class reads data from work order database and writes it to ElasticSearch.
 */
public class ESSynchronizer implements Runnable {

    /* Class level logger instance */
    private Logger logger = new TitleWoContextLogger(Logger.getLogger(ESSynchronizer.class));

    /** Number of work orders to send to elastic search at a time. */
    private static final int BATCH_SIZE_TO_WRITE = 10000;

    /** Max number of characters accepted by ES keyword type. Rest of the data is truncated.*/
    private static final int ES_KEYWORD_MAX_LENGTH = 32700;

    /** ES client config file. */
    private static final String CONFIG_FILE = System.getProperty("com.sysavio.cms.product.dir",
            "/opt/sysavio/cms") + "/conf/workflow/WFSElasticSearch.properties";

    /* Instance of CmsTransportClient, used for creating transport client to talk to ElasticSearch cluster */
    private CmsTransportClient client;

    /** Input queue with process IDs to sync into ES. */
    private BlockingQueue<Long> woQueue;

    /** Work order data from DB. */
    private Map<Long, Object[]> workOrderData;

    /** Token (task) data from DB. */
    private Map<Long, Object[]> tokenData;

    /** Template data from DB. */
    private Map<Long, String> templates;

    /** Variable (task) data from DB. */
    private Map<String, List<Object[]>> variables;

    /** Number of concurrent writes to perform. */
    private int concurrency;

    /** Last bookmark written, shared by all ESWriters. */
    private Bookmark bookmark;

    /**
     * Constructor.
     * @param woQueue  input queue with work order IDs to sync into ES
     * @param concurrency number of concurrent writes to perform
     * @param bookmark last bookmark written, shared by all ESWriters
     * @param workOrderData work order data, from DB
     * @param tokenData token (task) data, from DB
     * @param templates template data, from DB
     * @param variables variable (task) data, from DB
     */
    public ESSynchronizer(
            final BlockingQueue<Long> woQueue, final int concurrency,
            final Bookmark bookmark, final Map<Long, Object[]> workOrderData,
            final Map<Long, Object[]> tokenData, final Map<Long, String> templates,
            final Map<String, List<Object[]>> variables) {
        this.woQueue = woQueue;
        this.concurrency = concurrency;
        this.bookmark = bookmark;
        this.workOrderData = workOrderData;
        this.tokenData = tokenData;
        this.templates = templates;
        this.variables = variables;
    }

    /**
     * Initialiser. Instantiates and configures the CmsTransportClient to
     * connect to ElasticSearch. Doesn't enter processing loop.
     */
    private void init() {
        logger.info("Starting WFSElasticSearch service...");

        try {
            this.client = new CmsTransportClient(CONFIG_FILE);
        } catch (Exception e) {
            logger.fatal("Could not connect to ElasticSearch.", e);
            System.exit(2);
        }
    }

    /**
     * Save records to ES.
     * @param procIds Process IDs to write to ES
     */
    public void save(final List<Long> procIds) {
        // Each call builds and closes its own processor, so batches handled by different writer
        // threads never share one.
        BulkProcessor bulkProcessor = null;
        IndexRequest indexRequest;

        try {
            /* Add listener and configure with query size and byte size threshold. */
            ReturnListener listener = new ReturnListener();

            // A bulk request is sent at 10000 actions or 100 MB, whichever comes first. A rejected
            // bulk is retried up to 3 times, with waits growing exponentially from 1000 ms.
            bulkProcessor = BulkProcessor.builder(client.getTransportClient(), listener)
                    .setBulkActions(BATCH_SIZE_TO_WRITE)
                    .setBulkSize(new ByteSizeValue(100, ByteSizeUnit.MB))
                    .setBackoffPolicy(BackoffPolicy.exponentialBackoff(TimeValue.timeValueMillis(1000), 3))
                    .build();

            /* Add each process as a separate index request into the bulk query*/
            for (Long id : procIds) {
                // If this throws IOException, the remaining IDs are skipped. Requests already
                // added are still flushed by close() in the finally block.
                XContentBuilder source = XContentFactory.jsonBuilder();
                source.startObject();
                addSearchFields(source, id.longValue());
                source.endObject();

                // The process ID is the document ID, so syncing the same process again overwrites
                // its document instead of adding a second one.
                indexRequest = new IndexRequest("wfs", "_doc", String.valueOf(id))
                                .source(source);
                bulkProcessor.add(indexRequest);
            }
        } catch (IOException e) {
            logger.error("Could not index process " +  procIds, e);
        } finally {
            /* The bulkProcessor will stagnate unless closed, this is to ensure this won't happen */
            Optional.ofNullable(bulkProcessor).ifPresent(BulkProcessor::close);
        }
    }

    /**
     * Add the specified field to the Elastic Search data.
     * @param bldr
     *            XContectBuilder for building query for creating index.
     * @param key
     *            Name to be assigned to data.
     * @param value
     *            Value of the named field.
     */
    private void addSearchableField(XContentBuilder bldr, String key, Object value) {
        // Failures are only logged, so one unserialisable value costs that field, not the whole
        // document.
        try {
            bldr.field(key, value);
        } catch (Exception ex) {
            logger.error("Cannot add field", ex);
        }
    }

    /**
     * Add more searchable fields to single process in ES.
     * @param bldr XContentBuilder for building query for creating index.
     * @param procId process ID
     */
    public void addSearchFields(XContentBuilder bldr, long procId) {
        // remove() consumes the rows, so each process can be built only once. This also frees the
        // shared maps as the sync proceeds.
        Object[] wColumns = workOrderData.remove(procId);
        Object[] tColumns = tokenData.remove(procId);
        /*
         * Will not throw exception since fields are optional, but a warning
         * will be logged.
         */
        if (tColumns == null) {
            logger.warn("No token data for work order:" + procId + ", will skip it.");
            // The caller has already opened the object, so an empty document is still indexed
            // under this ID.
            return;
        }

        addSearchableField(bldr, "id", procId);

        /*
         * Field positions correspond to those of the tuples returned by the
         * relevant db queries.
         */
        long templateId = ((Number) wColumns[3]).longValue();
        addSearchableField(bldr, "templateId", templateId);
        addSearchableField(bldr, "templateName", templates.get(templateId));

        // The stored integers are enum ordinals, so ProcessStatus and ProcessPriority must keep
        // their declaration order. An out-of-range value throws before addSearchableField is
        // reached, and save does not catch it.
        int adminStatus = ((Number) wColumns[7]).intValue();
        addSearchableField(bldr, "adminStatus", ProcessStatus.values()[adminStatus]);

        int status = ((Number) wColumns[8]).intValue();
        addSearchableField(bldr, "status", ProcessStatus.values()[status]);

        int priority = ((Number) wColumns[9]).intValue();
        addSearchableField(bldr, "priority", ProcessPriority.values()[priority]);

        // Only 1 counts as active; any other value gives false.
        addSearchableField(bldr, "isActive", 1 == ((Number) wColumns[6]).intValue());

        if (tColumns[2] != null) {
            addSearchableField(bldr, "currentTask", tColumns[2].toString());
        }

        // Null or blank times leave the field out. A value that fails to parse is written as null.
        if (wColumns[1] != null && wColumns[1].toString().trim().length() > 0) {
            addSearchableField(bldr, "startTime", getTime(wColumns[1].toString()));
        }

        if (wColumns[2] != null && wColumns[2].toString().trim().length() > 0) {
            addSearchableField(bldr, "endTime", getTime(wColumns[2].toString()));
        }

        /* Super process column values may be absent for non-child processes. */
        if (validateId(wColumns[5])) {
            addSearchableField(bldr, "superProcessTokenId", ((Number) wColumns[5]).longValue());
        } else {
            addSearchableField(bldr, "superProcessTokenId", null);
        }

        if (validateId(wColumns[10])) {
            addSearchableField(bldr, "parentProcessId", ((Number) wColumns[10]).longValue());
        } else {
            addSearchableField(bldr, "parentProcessId", 0);
        }

        // These count columns are cast to BigInteger, while the ID and status columns are read as
        // Number, whichever numeric type the driver returns for them.
        if (tColumns[3] != null && ((BigInteger) tColumns[3]).longValue() > 0) {
            addSearchableField(bldr, "hasChildren", true);
        } else {
            addSearchableField(bldr, "hasChildren", false);
        }

        if (wColumns[13] != null && ((BigInteger) wColumns[13]).longValue() > 0) {
            addSearchableField(bldr, "hasFailedBranch", true);
        } else {
            addSearchableField(bldr, "hasFailedBranch", false);
        }

        if (wColumns[14] != null) {
            addSearchableField(bldr, "note", wColumns[14].toString());
        } else {
            addSearchableField(bldr, "note", "");
        }

        if (wColumns[12] != null) {
            addSearchableField(bldr, "createId", wColumns[12].toString());
        }  else {
            addSearchableField(bldr, "createId", null);
        }

        addSearchableField(bldr, "rootTokenId", ((Number) wColumns[4]).longValue());

        // Error data
        if (tColumns[5] != null) {
            addSearchableField(bldr, "errorTime", getTime(tColumns[6].toString()));
            addSearchableField(bldr, "errorComment", getMessage(
                    (tColumns[5] == null ? "" : tColumns[5].toString()),
                    getErrorComment((String) tColumns[7]), tColumns));

            addSearchableField(bldr, "errorType", ErrorCategory.valueOf(tColumns[5].toString()));
        }

        boolean titleIdFound = false,
                titleBriefFound = false,
                licenseStartFound = false,
                licenseEndFound = false,
                providerIdFound = false,
                ingestTemplateFound = false;

        // Variables are keyed by process ID and the token column joined with "_", e.g. process 42
        // and value 7 give "42_7".
        List<Object[]> vars = variables.remove(procId+"_"+((Number) tColumns[1]).longValue());
        if (vars == null) {
            return;
        }
        for (Object[] vColumns : vars) {
            // Once all six tracked names are seen, the loop stops. Later rows, including the host,
            // resource and custom fields, are then not indexed.
            if (titleIdFound && titleBriefFound && licenseStartFound
                    && licenseEndFound && providerIdFound && ingestTemplateFound) {
                break; /* Exit early, no need to keep checking */
            }

            /* Skip variables with missing name, type or value */
            if (vColumns[0] == null || vColumns[1] == null || vColumns[2] == null) {
                continue;
            }

            String varName = vColumns[0].toString();
            String type = vColumns[1].toString();
            Object value = vColumns[2];
            // These five names match case-sensitively, while ingestTemplate and the later names
            // ignore case.
            if ("titleId".equals(varName)) {
                addSearchableField(bldr, "titleId", value.toString());
                titleIdFound = true;
            } else if ("titleBrief".equals(varName)) {
                addSearchableField(bldr, "titleBrief", value.toString());
                titleBriefFound = true;
            } else if ("licensingWindowStart".equals(varName)) {
                Date dtVal = getLicenseValue(type, value);
                if (dtVal != null) {
                    addSearchableField(bldr, "licenseStart", dtVal);
                }
                // Marked found even when the value gave no date, so a later duplicate is not
                // tried.
                licenseStartFound = true;
            } else if ("licensingWindowEnd".equals(varName)) {
                Date dtVal = getLicenseValue(type, value);
                if (dtVal != null) {
                    addSearchableField(bldr, "licenseEnd", dtVal);
                }
                licenseEndFound = true;
            } else if ("providerId".equals(varName)) {
                addSearchableField(bldr, "providerId", value.toString());
                providerIdFound = true;
            } else if ("ingestTemplate".equalsIgnoreCase(varName)) {
                // Only the presence of the variable matters; its value is ignored.
                addSearchableField(bldr, "ingestTemplate", true);
                ingestTemplateFound = true;
            } else if ("_last_allocated_resource".equalsIgnoreCase(varName)) {
                addSearchableField(bldr, "_last_allocated_resource", value.toString());
            } else if ("_host_address".equalsIgnoreCase(varName)) {
                addSearchableField(bldr, "_host_address", value.toString());
            } else if (WoRdbmsToEsSynchronizer.customMappingFields.contains(varName)) {
                addSearchableField(bldr, varName, value);
            }
        }
    }

    /**
     * Get token's error comment.
     * @param errorComment the error comment
     * @return String the error comment
     */
    public String getErrorComment(String errorComment) {
        if (errorComment == null) {
            return "";
        }
        // Keeps the text within the ES keyword limit. For example, a 40000-char comment becomes
        // its first 32700 chars.
        if (errorComment.length() < ES_KEYWORD_MAX_LENGTH) {
            return errorComment;
        } else {
            return errorComment.substring(0, ES_KEYWORD_MAX_LENGTH);
        }
    }

    /**
     * Parse Date type variables.
     * @param type Variable type.
     * @param value Value stored with variable.
     * @return Date object.
     */
    private Date getLicenseValue(String type, Object value) {
        Date dtVal = null;

        // Types other than DATE and STRING give null, so the license field is left out.
        if (type.equalsIgnoreCase(Datatype.DATE.toString())) {
            dtVal = (Date)value;
        } else if (type.equalsIgnoreCase(Datatype.STRING.toString())) {// Date format has to be "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            dtVal = convertTitleStringToDate(value.toString());
        }

        return dtVal;
    }

    /**
     * Format Date.
     * @param date Date.
     * @return parsed date, or null if it is empty or cannot be parsed
     */
    private Date convertTitleStringToDate(String date) {
        Date retVal = null;
        if (date != null && !date.isEmpty()) {
            try {
                // Exactly 13 digits are read as epoch milliseconds. Anything else goes to the UTC
                // formatter.
                if (date.matches("^\\d{13}$")) {
                    retVal = new Date(Long.parseLong(date));
                } else {
                    retVal = WfsEsParameters.getUTCFormat(date, null).parse(date);
                }

            } catch (ParseException e) {
                logger.warn("Date received from Title Service ["
                        + date + "] is not in correct format. Expected format :" + "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", e);
            }
        }
        return retVal;
    }

    /**
     * Format Date.
     * @param date Date.
     * @return parsed date, or null if it is empty or cannot be parsed
     */
    private Date getTime(String date) {
        // Parse times as UTC.
        Date retVal = null;
        if (date != null && !date.isEmpty()) {
            try {
                retVal = WfsEsParameters.getUTCFormat(date, null).parse(date);
            } catch (ParseException e) {
                logger.warn("Date [" + date + "] could not be parsed.", e);
            }

        }
        return retVal;
    }


    /**
     * @param errorType ErrorType to determine which message to retrieve
     * @param errorDesc ErrorDescription alternative for when a message is not
     *                  required.
     * @param tColumns token columns
     * @return String The appropriate message.
     */
    private String getMessage(final String errorType, final String errorDesc, final Object[] tColumns) {
        ErrorCategory category = ErrorCategory.valueOf(errorType);
        if (category == ErrorCategory.CHILD_PROCESS_FAILED) {
            // Uses the untruncated description from column 7, not errorDesc.
            return "Subprocess failed, ID is "
                    + tColumns[4].toString() + ", "
                    + tColumns[7].toString();
        } else if (category == ErrorCategory.TIMEOUT &&  tColumns[2] != null) {
            return "Timed out at " + tColumns[2].toString();
        } else if (category == ErrorCategory.INFINITE_LOOP) {
            return "Loop exceeded iteration limit";
        } else {
            return errorDesc;
        }
    }

    /**
     * Validate id - ids of 0 or below from db are invalid.
     * @param id Id.
     * @return return boolean
     */
    private boolean validateId(Object id) {
        // longValue() drops any fractional part before the comparison.
        return (id != null && ((Number) id).longValue() > 0);
    }

    /**
     * Main processing loop, saves work order records to ES.
     */
    @Override
    public void run() {
        // A failed connection exits the JVM inside init, so the loop below never runs without a
        // client.
        init();

        /*  Executor for ES writers, auto-wait feature blocks draining of input queue. */
        ExecutorService executor = new BlockingExecutor(concurrency, 0, bookmark);

        /* Keep running this loop while not reached last record and not interrupted. */
        try {
            boolean isLastRecord = false;
            do {
                /* Get batch of IDs from queue. Efficiently waits for one item at a time, drains as many as possible.*/
                List<Long> batchIds = Lists.newArrayListWithCapacity(BATCH_SIZE_TO_WRITE);
                // When the sentinel arrives alone, this batch is empty. An ESWriter is still
                // submitted, and its save() indexes nothing.
                isLastRecord = woQueueBatchDrainTo(batchIds);

                /* Instantiate and submit ESWriter */
                ESWriter worker = new ESWriter(batchIds, this);
                executor.execute(worker);

            } while (!isLastRecord && !Thread.interrupted());

            /*- Exit main processing loop -*/
            executor.shutdown();
            /* Wait for executor to finish. */
            do {
                // Polls once a second until every submitted writer has finished.
                Thread.sleep(1000);  // milliseconds
            } while (!executor.isTerminated());

        } catch (InterruptedException e) {
            logger.error("Interrupted!", e);
        }
        logger.info("Reached end of processing");
    }

    /**
     * Drain queue of work order IDs into list.
     * @param batchIds list of process IDs to fill with up to BATCH_SIZE_TO_WRITE IDs
     * @return boolean to indicate if end of queue was reached
     * @throws InterruptedException
     */
    private boolean woQueueBatchDrainTo(List<Long> batchIds) throws InterruptedException {
        /* Get a batch of IDs from queue. Efficiently waits for one item at a time, drains as many as possible.*/
        boolean ended = false;
        do {
            // Takes what is already queued without blocking. take() is used only when nothing was
            // drained, so the thread waits instead of spinning.
            if (this.woQueue.drainTo(batchIds, BATCH_SIZE_TO_WRITE) == 0) {
                /* If buffer is empty, this is the only way to fill it without busy spinning */
                batchIds.add(woQueue.take());
            }

            /* If last record was added to list, end this loop. */
            Long lastElement = batchIds.get(batchIds.size()-1);
            if (lastElement == WoRdbmsToEsSynchronizer.LAST_RECORD) {
                logger.info("Last record fetched from queue");
                // The sentinel is dropped so it is never indexed as a process.
                batchIds.remove(batchIds.size()-1);
                ended = true;
            }
        } while (!ended && batchIds.size() < BATCH_SIZE_TO_WRITE);
        return ended;
    }

    // ----------   Helper classes   ----------

    /**
     * Internal class, registered as listener to ES client.
     * Listen to bulk write events and log results.
     */
    private class ReturnListener implements BulkProcessor.Listener {
        private long startTime;

        /**
         * Each save() has its own listener, so startTime belongs to that processor's bulks only.
         */
        public void beforeBulk(long executionId, BulkRequest request) {
            startTime = System.currentTimeMillis();
        }

        public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
            logger.info("Time taken [" + (System.currentTimeMillis() - startTime) +
                    "] to perform bulk,  response is " + response);

            // Per-item failures are only logged, and syncing continues.
            if (response.hasFailures()) {
                logger.error(response.buildFailureMessage());
                System.out.println(response.buildFailureMessage());
            }
        }

        public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
            String message = "Time taken [" + (System.currentTimeMillis() - startTime) +
                    "] to perform bulk ES writing. request is" + request.getDescription() + ", error is ";
            logger.error(message, failure);
            System.out.println(message);
            failure.printStackTrace(System.out);
            // A bulk that failed outright, after the retries, ends the whole JVM with status 2,
            // including the other writers.
            System.exit(2);
        }
    }
}
