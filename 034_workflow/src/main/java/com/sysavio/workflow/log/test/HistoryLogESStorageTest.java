/*
 * Tests that process history logs reach Elasticsearch and can be counted there. One test runs a
 * template to completion and counts its node, message and resource logs through the log service
 * and LogReader. Two others load stored logs from zip files, save each one through ILogWriter
 * under a given process id, then search the history_logs_ indices for that id and compare counts
 * per logType with the counts taken from the zip. setup opens the transport client that every test
 * uses; cleanup deletes the three indices the zip tests search and then closes that client.
 */
package com.sysavio.workflow.log.test;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.ILogWriter;
import com.sysavio.workflow.log.LogConverterService;
import com.sysavio.workflow.log.WorkflowLogService;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.entities.ProcessQueuedPerResourceLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.file.LogReader;
import com.sysavio.workflow.log.file.ZipUtil;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ESTransportClient;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.common.document.DocumentField;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

@Test
public class HistoryLogESStorageTest extends NormalTestBase {

    private static final int WAIT_FOR_ELASTICSEARCH = 20;
    /**
     * Each zip holds the logs of one process; the date constants are the index suffixes where
     * those logs are expected, one index for the first file and two for the second.
     */
    private static final File SINGLE_INDEX_PROCESS_LOGS_FILE = new File("resources/historyLogs/2030074.zip");
    private static final String SINGLE_INDEX_PROCESSID = "2030074";
    private static final String SINGLE_INDEX_DATE = "2016-01-29";
    private static final File MULTIPLE_INDICES_PROCESS_LOGS_FILE = new File("resources/historyLogs/2039701.zip");
    private static final String MULTIPLE_INDICES_PROCESSID = "2039701";
    private static final String MULTIPLE_INDICES_DATE1 = "2016-02-02";
    private static final String MULTIPLE_INDICES_DATE2 = "2016-02-03";
    private String TEMPLATE = "loop-call-resource-template";
    private static final String INDEX_PREFIX = "history_logs_";
    private static final String PROCESS_ID = "processId";
    /**
     * Timeout in milliseconds for each search call.
     */
    private static final long READ_TIMEOUT_MS = 30000;

    private static final String LOG_TYPE = "logType";
    private static final String NODE_LOG_TYPE = "nodeLog";
    private static final String MESSAGE_LOG_TYPE = "messageLog";
    private static final String RESOURCE_LOG_TYPE = "resourceLog";


    private TransportClient client;
    private WorkflowLogService wflService;
    private LogReader logReader;

    @BeforeClass
    protected void setup() throws IOException {
        client = ESTransportClient.getTransportClient();
        wflService = ServiceRegistry.getDefault().lookup(WorkflowLogService.class);
        logReader = new LogReader(client);
    }

    @AfterClass
    protected void cleanup() throws IOException {
        try {
            deleteIndexFromES(SINGLE_INDEX_DATE);
            deleteIndexFromES(MULTIPLE_INDICES_DATE1);
            deleteIndexFromES(MULTIPLE_INDICES_DATE2);
        } finally {
            client.close();
        }
    }

    @Test
    public void testHistoryLogWriteToES() throws Exception {
        // run starts the template; the process must finish within 60000 ms, and then the test
        // waits WAIT_FOR_ELASTICSEARCH seconds before counting.
        WorkflowProcess wp = run(TEMPLATE);
        assertTrue(ProcessUtils.sleepUntilComplete(wp.getId(), 60000));
        TimeUnit.SECONDS.sleep(WAIT_FOR_ELASTICSEARCH);
        int totalNodeLogs = wflService.getNodeLogCount(wp.getProcessDefinition(), wp.getId());
        int totalmessageLogs = logReader.getLogs(wp.getId(), MessageLog.class).size();
        int totalResourceLogs = logReader.getLogs(wp.getId(), ProcessStatusPerResourceLog.class).size();

        // A completed run of this template must leave 9 node, 8 message and 8 resource logs, the
        // same counts CMS65516Test checks once its resources are back online.
        assertEquals(totalNodeLogs, 9);
        assertEquals(totalmessageLogs, 8);
        assertEquals(totalResourceLogs, 8);
    }

    @Test
    public void testZipFileESSave() throws Exception {
        List<ProcessLog> logs = ZipUtil.read(SINGLE_INDEX_PROCESS_LOGS_FILE);
        // Used both as the expected hit total and as the search size, so all hits come back in one
        // page for logCount.
        int totalFilesForProcess = logs.size();
        Map<String, Integer> logsCountOnFS = getLogCountOnFS(logs);
        saveLogsInES(logs, SINGLE_INDEX_PROCESSID);

        SearchResponse resp = getSearchResult(SINGLE_INDEX_DATE, SINGLE_INDEX_PROCESSID, totalFilesForProcess);

        // All logs of this process land in the single index, so the hit count must equal the
        // number of logs in the zip.
        assertEquals(resp.getHits().getTotalHits(), totalFilesForProcess);

        int totalNodeLogsInES = logCount(resp, NODE_LOG_TYPE);
        int totalMessageLogsInES = logCount(resp, MESSAGE_LOG_TYPE);
        int totalResourceLogsInES = logCount(resp, RESOURCE_LOG_TYPE);

        assertEquals(totalNodeLogsInES, logsCountOnFS.get(NODE_LOG_TYPE).intValue());
        assertEquals(totalMessageLogsInES, logsCountOnFS.get(MESSAGE_LOG_TYPE).intValue());
        assertEquals(totalResourceLogsInES, logsCountOnFS.get(RESOURCE_LOG_TYPE).intValue());
    }

    @Test
    public void testZipFileESSaveProcssLogsAcrossIndices() throws Exception {
        List<ProcessLog> logs = ZipUtil.read(MULTIPLE_INDICES_PROCESS_LOGS_FILE);
        int totalFilesForProcess = logs.size();

        Map<String, Integer> logsCountOnFS = getLogCountOnFS(logs);

        saveLogsInES(logs, MULTIPLE_INDICES_PROCESSID);

        SearchResponse resp = getSearchResult(MULTIPLE_INDICES_DATE1, MULTIPLE_INDICES_PROCESSID, totalFilesForProcess);

        // One log of this process falls in the second index, so the first holds one fewer; the
        // per-type checks below and the second search show that this log is a node log.
        assertEquals(resp.getHits().getTotalHits(), totalFilesForProcess - 1);

        int totalNodeLogsInES = logCount(resp, NODE_LOG_TYPE);
        int totalMessageLogsInES = logCount(resp, MESSAGE_LOG_TYPE);
        int totalResourceLogsInES = logCount(resp, RESOURCE_LOG_TYPE);

        assertEquals(totalNodeLogsInES, logsCountOnFS.get(NODE_LOG_TYPE).intValue() - 1);
        assertEquals(totalMessageLogsInES, logsCountOnFS.get(MESSAGE_LOG_TYPE).intValue());
        assertEquals(totalResourceLogsInES, logsCountOnFS.get(RESOURCE_LOG_TYPE).intValue());

        resp = getSearchResult(MULTIPLE_INDICES_DATE2, MULTIPLE_INDICES_PROCESSID, totalFilesForProcess);
        // The second index must hold exactly one hit for the process, and its stored logType must
        // be nodeLog.
        assertEquals(resp.getHits().getTotalHits(), 1L);
        assertTrue(getStringField(resp.getHits().getAt(0), LOG_TYPE).equals(NODE_LOG_TYPE));
    }

    /**
     * Reads a stored field as text and gives "" when the field is absent or its value is null, so
     * callers can compare with equals without a null check.
     */
    private String getStringField(SearchHit hit, String fieldName) {
        DocumentField field = hit.field(fieldName);
        Object value = field == null ? null : field.getValue();
        return value == null ? "" : value.toString();
    }

    /**
     * actionGet waits for the delete; if it throws, cleanup skips the remaining deletes, but its
     * finally block still closes the client.
     */
    private void deleteIndexFromES(String index) {
        client.admin().indices().delete(new DeleteIndexRequest(INDEX_PREFIX + index)).actionGet();
    }

    /**
     * Counts the hits whose stored logType equals type; it sees only the hits in this one response
     * page, which is why callers set the search size to the expected total.
     */
    private int logCount(SearchResponse response, String type) {

        int logCount = 0;

        for (SearchHit hit : response.getHits().getHits()) {
            if (getStringField(hit, LOG_TYPE).equals(type))
                logCount++;
        }
        return logCount;
    }

    private SearchResponse getSearchResult(String index, String id, int size) {

        // Matches processId against id and requests logType as a stored field so getStringField
        // can read it from each hit; a hit without that field reads as "" and matches no type.
        SearchRequestBuilder bld = client.prepareSearch(INDEX_PREFIX + index);
        SearchResponse resp = bld
                .setQuery(QueryBuilders.matchQuery(PROCESS_ID, id))
                .setSize(size)
                .addStoredField(LOG_TYPE)
                .execute()
                .actionGet(READ_TIMEOUT_MS);

        return resp;
    }

    /**
     * Converts each log to a map, tags it with the given process id so the search finds it, and
     * saves it through the registered writer, looking up both services again for each log. The
     * sleep of WAIT_FOR_ELASTICSEARCH seconds runs once, after all saves and before the caller
     * searches.
     */
    private void saveLogsInES(List<ProcessLog> logs, String id) throws Exception {

        for (ProcessLog log : logs) {
            ILogWriter writerService = ServiceRegistry.getDefault().lookup(ILogWriter.class);
            LogConverterService converterService = ServiceRegistry.getDefault().lookup(LogConverterService.class);

            Map<String, Object> logMap;
            // ProcessQueuedPerResourceLog entries are converted as ProcessStatusPerResourceLog;
            // every other log is converted by its own class.
            if (log instanceof ProcessQueuedPerResourceLog) {
                logMap = converterService.convert(ProcessStatusPerResourceLog.class, log);
                // put adds processId, or replaces a processId the converter already set, so the
                // logs are found under the given id.
                logMap.put(PROCESS_ID, id);
                writerService.save(logMap);
            } else {
                logMap = converterService.convert(log.getClass(), log);
                logMap.put(PROCESS_ID, id);
                writerService.save(logMap);
            }
        }
        TimeUnit.SECONDS.sleep(WAIT_FOR_ELASTICSEARCH);
    }

    /**
     * Counts zip logs by class, testing NodeLog, then MessageLog, then
     * ProcessStatusPerResourceLog, so a log that matches more than one class counts only under the
     * first; logs of other classes are not counted. The keys are the same constants logCount
     * compares with logType, so the two sets of counts compare directly.
     */
    private Map<String, Integer> getLogCountOnFS(List<ProcessLog> logs) {
        int totalNodeLogsOnFS = 0;
        int totalMessageLogsOnFS = 0;
        int totalResourceLogsOnFS = 0;
        Map<String, Integer> processLogTypeCount = new HashMap<String, Integer>();

        for (ProcessLog log : logs)
            if (log instanceof NodeLog)
                totalNodeLogsOnFS++;
            else if (log instanceof MessageLog)
                totalMessageLogsOnFS++;
            else if (log instanceof ProcessStatusPerResourceLog)
                totalResourceLogsOnFS++;

        processLogTypeCount.put(NODE_LOG_TYPE, totalNodeLogsOnFS);
        processLogTypeCount.put(MESSAGE_LOG_TYPE, totalMessageLogsOnFS);
        processLogTypeCount.put(RESOURCE_LOG_TYPE, totalResourceLogsOnFS);
        return processLogTypeCount;
    }
}
