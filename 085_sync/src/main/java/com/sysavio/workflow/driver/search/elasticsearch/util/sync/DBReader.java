/*
 * Reads work-order ids from the database on a producer thread and puts each one on a blocking
 * queue for a consumer, followed by the WoRdbmsToEsSynchronizer.LAST_RECORD end marker. Before a
 * batch of ids is queued, the template, process-row, token-row and variable data for those ids is
 * loaded into the shared maps passed to the constructor. run chooses between two paths. If
 * explicit ids are given (woIds and/or fileWoIds), they are processed in chunks of
 * variableQueryLimit. Otherwise syncDBDataFull pages through all matching processes in descending
 * id order, using lastWOId as a cursor. Any exception is logged as fatal and the JVM exits with
 * status 2.
 */
package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.WorkflowProcessNote;
import com.sysavio.workflow.core.util.JsonObjectMapper;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.internal.ConvertorFactory;
import com.sysavio.workflow.driver.internal.CustomTokenConvertor;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.classic.Session;
import org.jbpm.graph.exe.Comment;

/**
 * Producer side of the sync: it fills the shared maps and the queue, and never reads them back
 * except to append to a variable list.
 */
public class DBReader implements Runnable {
    private Logger logger = Logger.getLogger(DBReader.class);
    /**
     * Shared with the consumer: it receives ids batch by batch and finally LAST_RECORD, and put
     * blocks while the queue is full.
     */
    private BlockingQueue<Long> woQueue;
    /**
     * Keyed by process id; each value is the 14 columns of the loadProcessData query plus the
     * formatted notes appended as element 14.
     */
    private Map<Long, Object[]> workOrderData;
    /**
     * Keyed by process id only, so a later token row for the same process replaces an earlier one.
     */
    private Map<Long, Object[]> tokenData;
    private Map<Long, String> templates;
    /**
     * Keyed by "processId_tokenId"; each element is a {name, type, value} array built in
     * loadDenorTableVariables.
     */
    private Map<String, List<Object[]>> variables;
    private Date startTime;
    private int queueLimit;
    /**
     * Batch size: the number of ids taken per chunk in run and the SQL limit of every id query.
     */
    private int variableQueryLimit = 2000;
    /**
     * Exclusive upper bound on processid for the next page of the full scan. Long.MAX_VALUE lets
     * the first page start from the top, and getTotalCount may replace it with the bookmark.
     */
    private long lastWOId = Long.MAX_VALUE;
    private Bookmark bookmark;
    /**
     * woIds, fileWoIds and workOrderStatus use "-1" to mean "not given"; otherwise they hold
     * comma-separated numbers.
     */
    private String woIds;
    private String fileWoIds;
    private String workOrderStatus;
    private SessionFactory sessionFactory;
    private CustomTokenConvertor tokenConvertor;
    /**
     * Two double-quote characters, which is treated as empty notes.
     */
    private static final String EMPTY_TEXT = "\"\""; 



    /**
     * Only stores references, so the caller keeps ownership of the queue and maps. The session
     * factory and token convertor are obtained once here.
     */
    public DBReader(BlockingQueue<Long> woQueue, Date startTime, int queueLimit, Bookmark bookmark, String woIds, String fileWoIds, String workOrderStatus, Map<Long, Object[]> workOrderData,
            Map<Long, Object[]> tokenData, Map<Long, String> templates, Map<String, List<Object[]>> variables) {
        this.woQueue = woQueue;
        this.startTime = startTime;
        this.queueLimit = queueLimit;
        this.woIds = woIds;
        this.fileWoIds = fileWoIds;
        this.workOrderStatus = workOrderStatus;
        this.bookmark = bookmark;
        this.workOrderData = workOrderData;
        this.tokenData = tokenData;
        this.templates = templates;
        this.variables = variables;
        this.sessionFactory = HibernateUtil.getSessionFactory();
        this.tokenConvertor = ConvertorFactory.createCustomTokenConvertor(sessionFactory);
    }
    
    @Override
    public void run() {
        // No explicit ids means a full scan of all eligible processes instead.
        String allWOIds = getAllWorkOrderIds();
        if (StringUtils.isEmpty(allWOIds)) {
            syncDBDataFull();
            return;
        }

        String[] allWoIdsArray = allWOIds.split(",");
        Session session = null;
        String processIdQuerySql;
        try {
            // A string made only of commas, e.g. ",,", splits to an empty array because trailing
            // empty strings are dropped, so only the end marker is written.
            if (allWoIdsArray.length < 1) {
                writeLastRecordToQueue();
                return;
            }
            // The progress total is the count of requested ids, even though ids failing the date
            // or status filters are not queued.
            WoRdbmsToEsSynchronizer.totalCount = allWoIdsArray.length;
            session = sessionFactory.openSession();
            // Templates are loaded once for the whole run, before any batch.
            loadTemplate(session);
            
            // Example with variableQueryLimit 2000: 4500 ids are processed as chunks of 2000, 2000
            // and 500, and the loop ends when the array is empty.
            while (allWoIdsArray.length > 0) {
                String fileWOIds = getBachQueryId(allWoIdsArray);
                // The array must be advanced past the chunk just taken, or the same ids would be
                // queried forever.
                if (allWoIdsArray.length > variableQueryLimit) {
                    allWoIdsArray = Arrays.copyOfRange(allWoIdsArray, variableQueryLimit, allWoIdsArray.length);
                } else {
                    allWoIdsArray = new String[0];
                }
                
                processIdQuerySql = getProcessIdSql(fileWOIds);
                syncDBDataByWorkOrderId(processIdQuerySql, session);
            }

            // The marker is written only after every chunk has been queued, so the consumer sees
            // it last.
            writeLastRecordToQueue();
        } catch (Exception e) {
            logger.fatal("Reader encountered problems.", e);
            // Exiting the JVM means the consumer never receives LAST_RECORD from this thread.
            System.exit(2);
            return;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private void writeLastRecordToQueue() throws InterruptedException {
        // Blocks until the queue has room, so the marker is never dropped.
        woQueue.put(WoRdbmsToEsSynchronizer.LAST_RECORD);
        if (logger.isInfoEnabled()) {
            logger.info("Reached end of result, wrote " + WoRdbmsToEsSynchronizer.LAST_RECORD + " at the end of queue before exiting thread");
        }
    }
    
    /**
     * Runs one chunk: queries the matching ids, caches their data, then queues them. A chunk with
     * no matching ids queues nothing.
     */
    private void syncDBDataByWorkOrderId(String processIdQuerySql, Session session) throws InterruptedException {
        // the query ends with "limit ", the limit value is appended here
        String processIdQueryStr = processIdQuerySql + variableQueryLimit;
        
        Query processIdQuery = session.createSQLQuery(processIdQueryStr);
        // The only placeholder is the updatedate bound; the id list and status list are already
        // inlined as validated numbers.
        processIdQuery.setParameter(0, startTime);
        
        logger.info("Searching for next " + variableQueryLimit + " eligible WOIds");
        
        long startEx = System.currentTimeMillis();
        List<Number> result = (List<Number>) processIdQuery.list();
        logExecuteTime(processIdQueryStr, startEx);
        
        if (result.isEmpty()) {
            return;
        }
        // Because of the descending order, the first id is the highest id in the batch.
        bookmark.addStart(result.get(0).longValue());
        // Data is loaded before any id of the batch is put on the queue, so each id's map entries
        // are written before the id is queued.
        loadProcessData(session, result);
        loadTokenData(session, result);
        
        try {
            for (Number id : result) {
                woQueue.put(id.longValue());
            }
            logger.info("Done caching data for this batch");
        } catch (InterruptedException e) {
            logger.error("DBReader interrupted unexpectedly", e);
            throw e;
        }
        
    }
    
    /**
     * Full scan, resumable from the bookmark, that keeps querying pages until one comes back
     * empty.
     */
    @SuppressWarnings("unchecked")
    public void syncDBDataFull() {
        Session session = null;
        try {
            session = sessionFactory.openSession();
            loadTemplate(session);
            // Besides counting, this may move lastWOId to the last written bookmark, so it must
            // run before the paging loop starts.
            BigInteger totalCount = getTotalCount(session);
            
            // With nothing to sync, only the marker is queued and no page query runs.
            if (0 == totalCount.intValue()) {
                woQueue.put(WoRdbmsToEsSynchronizer.LAST_RECORD);
                logger.info("No records to sync, write " + WoRdbmsToEsSynchronizer.LAST_RECORD + " at the end of queue before exiting thread");
                return;
            }
            
            StringBuilder sb = new StringBuilder("select pi.processid as woId from ttv_processinstance pi, ttv_template tp ");
            sb.append(" where pi.templateid=tp.id and tp.typeid=2");
            // Parameter 1 is the lastWOId cursor and is rebound on every iteration.
            sb.append(" and pi.updatedate >= ? and pi.processid < ? ");
            
            if (!"-1".equals(workOrderStatus)) {
                sb.append(" and exists (select 1 from ttv_token tt where tt.processid=pi.processid and tt.operationalstatus in (");
                sb.append(toNumericList(workOrderStatus));
                sb.append(" )) ");
            }
            
            // Descending order together with "processid < cursor" makes each page start just below
            // the smallest id of the previous page.
            sb.append(" order by pi.processid desc limit " + variableQueryLimit);
            String processIdQueryStr = sb.toString();
            
            Query processIdQuery = session.createSQLQuery(processIdQueryStr);
            processIdQuery.setParameter(0, startTime);
           
            while (true) {
                // Example with a limit of 2000: the first page returns ids 9000 down to 7001,
                // lastWOId ends at 7001, and the next page fetches ids below 7001.
                processIdQuery.setParameter(1, lastWOId);
                
                logger.info("Searching for next " + variableQueryLimit + " eligible WOIds starting from " + lastWOId + " in descending order");
                
                long startEx = System.currentTimeMillis();
                List<Number> result = (List<Number>) processIdQuery.list();
                logExecuteTime(processIdQueryStr, startEx);
                try {
                    // The scan ends only on an empty page, not on a short one, so one extra query
                    // always runs.
                    if (result.isEmpty()) {
                        writeLastRecordToQueue();
                        return;
                    }
                    
                    bookmark.addStart(result.get(0).longValue());
                    loadProcessData(session, result);
                    loadTokenData(session, result);
                    for (Number id : result) {
                        // Updated per id, so after the loop it holds the batch's smallest id,
                        // which is the next page's bound.
                        lastWOId = id.longValue();
                        woQueue.put(lastWOId);
                    }
                    logger.info("Done caching data for this batch");
                } catch (InterruptedException e) {
                    logger.error("DBReader interrupted unexpectedly", e);
                    throw e;
                }
            }
        } catch (Exception t) {
            logger.fatal("Reader encountered problems.", t);
            System.exit(2);
            return;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private BigInteger getTotalCount(Session session) {
        StringBuilder totalCountQuery = new StringBuilder(
                "select count(1) as totalCount from ttv_processinstance pi, ttv_template tp ");
        totalCountQuery.append(" where pi.templateid=tp.id and tp.typeid=2");
        totalCountQuery.append(" and pi.updatedate >= ? ");
        // A non-zero bookmark resumes below the last written id; zero means start from the top.
        if (bookmark.getLastWrittenBookmark() != 0L) {
            lastWOId = bookmark.getLastWrittenBookmark();
            logger.info("Starting lookup from " + lastWOId);
            
            // Appended as a long value, so nothing but digits enters the SQL here.
            totalCountQuery.append(" and pi.processid < ").append(lastWOId);
        } 
        
        if (!"-1".equals(workOrderStatus)) {
            totalCountQuery.append(" and exists (select 1 from ttv_token tt where tt.processid=pi.processid and tt.operationalstatus in ( ");
            totalCountQuery.append(toNumericList(workOrderStatus));
            totalCountQuery.append(" )) ");
        }
        logger.debug("Query total count:" + totalCountQuery.toString());
        Query countQuery = session.createSQLQuery(totalCountQuery.toString());
        countQuery.setParameter(0, startTime);
        // The count comes back as BigInteger here. intValue truncates counts above
        // Integer.MAX_VALUE.
        BigInteger totalCount = (BigInteger) countQuery.uniqueResult();
        WoRdbmsToEsSynchronizer.totalCount = totalCount.intValue();

        logger.info("Total " + totalCount + " workorders to be synchronized");
        return totalCount;
    }

    @SuppressWarnings("unchecked")
    private void loadTemplate(Session session) {
        logger.info("Loading templates");
        String statement = "SELECT tt.id, tt.name, tt.version FROM ttv_template tt where tt.typeid=2";
        logger.debug("Executing query:" + statement);
        Query templateQuery = session.createSQLQuery(statement);
        List<Object[]> tRes = templateQuery.list();
        for (Object[] re : tRes) {
            templates.put(((Number) re[0]).longValue(),
                    ((String) re[1] + " - v" + ((Number) re[2]).longValue()));
        }
    }
    
    public void loadProcessData(Session session, List<Number> result) {
        logger.info("Loading WorkOrder Data");
        String idList = buildIdList(result);
        // failedBranchCount counts tokens whose parent is the root token and whose
        // operationalstatus is 2. The pi.parentprocessid=0 condition makes it zero for
        // sub-processes.
        String statement = "SELECT pi.processid as Id, t.startdate as start, t.enddate as end, pi.templateid as nodeDefId, pi.roottokenid as RootToken, t.parenttokenid as ParentToken, "
                + "pi.isactive as active, t.adminstatus as adminStatus, t.operationalstatus as status, pi.priority as priority, "
                + "pi.parentprocessid as parentprocessId, cast(pi.notes as varchar) as notes, pi.createid as createId, "
                + "(select count(1) from ttv_token tt where tt.parenttokenid=pi.roottokenid "
                + " and tt.processid = pi.processid and pi.parentprocessid=0 and tt.operationalstatus=2) as failedBranchCount "
                + "FROM ttv_processinstance pi LEFT OUTER JOIN ttv_token t on t.tokenid = pi.roottokenid "
                + "WHERE pi.processid IN (" + idList + ")";
        long startEx = System.currentTimeMillis();
        @SuppressWarnings("unchecked")
        SQLQuery query = session.createSQLQuery(statement);
        List<Object[]> woRes = query.list();
        logExecuteTime(statement, startEx);

        // A single note object is reused for every row.
        WorkflowProcessNote processNote = new WorkflowProcessNote();
        for (Object[] wor : woRes) {
            Long processId = ((Number) wor[0]).longValue();
            ArrayList<Object> oneWOData = new ArrayList<Object>(Arrays.asList(wor));
            // Null, empty and two-quote notes all become a trailing null, so every stored row has
            // the same length.
            if (wor[11] == null || EMPTY_TEXT.equals(wor[11]) || StringUtils.isEmpty(wor[11].toString())) {
                oneWOData.add(null);
            } else {
                processNote.setNotes("");
                processNote.setNotes(wor[11].toString());
                oneWOData.add(processNote.getFormatedNotes());
            }
            workOrderData.put(processId, oneWOData.toArray());
        }
    }
    
    private void logExecuteTime(String statement, long startEx) {
        logger.debug("Time taken [" + (System.currentTimeMillis() - startEx) + "] to execute: " + statement);
    }
    
    @SuppressWarnings("unchecked")
    public void loadTokenData(Session session, List<Number> result) {
        logger.info("Loading Token Data");
        String idList = buildIdList(result);
        
        // Covers only non-root tokens of processes that are themselves children (parentprocessid >
        // 0). Column 4 starts as the placeholder '-1'.
        String subProcessSql = " select t2.processid as processId, t2.tokenid as tokenId, t2.currentnodename as node, "
                + " (select count(1) from ttv_token tt where tt.parenttokenid = t2.tokenId and tt.parenttokenid > 0) as hasChildToken, "
                + "cast('-1' as character varying) as subProcessid, "
                + " cast(t2.comments as varchar) as comments, t2.enddate as enddate, t2.tokenname as tokenname, "
                + " cast(t2.vars as varchar) as vars "
                + " from ttv_token t2 where t2.parenttokenid > 0 and t2.processid in(" + idList + ") "
                + "and exists (select 1 from ttv_processinstance tp where t2.processid = tp.processid and tp.parentprocessid >0) ";
        
        long startEx = System.currentTimeMillis();
        SQLQuery subProcessQuery = session.createSQLQuery(subProcessSql);
        List<Object[]> tokenRes = subProcessQuery.list();
        logExecuteTime(subProcessSql, startEx);
        // storeTokenData rewrites columns 5 to 7 of these row arrays in place before storing them.
        storeTokenData(tokenRes);
        
        // Root tokens (parenttokenid = 0) of every process in the batch.
        String parentProcessSql = " select t.processid as processId, t.tokenid as tokenId, t.currentnodename as node, "
                + "(select count(1) from ttv_token tt where tt.parenttokenid = t.tokenId) as hasChildToken, "
                + "cast('-1' as character varying) as subProcessid, "
                + " cast(t.comments as varchar) as comments, t.enddate as enddate, t.tokenname as tokenname, "
                + " cast(t.vars as varchar) as vars "
                + " from ttv_token t where t.parenttokenid = 0 and t.processid in(" + idList + ")";
        long startEx1 = System.currentTimeMillis();
        SQLQuery parentProcessQuery = session.createSQLQuery(parentProcessSql);
        List<Object[]> parentProcessRes = parentProcessQuery.list();
        logExecuteTime(parentProcessSql, startEx1);
        // Stored after the sub-process rows, so where a process has both kinds of row, the root
        // row is the one left in tokenData.
        storeTokenData(parentProcessRes);
        
        String failedSubProcessSql = "select processid from ttv_processinstance tp where tp.parentprocessid = ? "
                + "and exists (select 1 from ttv_token token where tp.processid = token.processid and token.adminstatus=2)";
        long startEx2 = System.currentTimeMillis();
        // The same arrays were put into tokenData, so writing column 4 here also changes the
        // stored entries.
        for (Object[] parentProRow : parentProcessRes) {
            if (parentProRow[5] != null && parentProRow[5].equals("CHILD_PROCESS_FAILED")) {
                SQLQuery failedChildProcessQuery = session.createSQLQuery(failedSubProcessSql);
                failedChildProcessQuery.setParameter(0, ((Number) parentProRow[0]).longValue());
                // Column 4 becomes the comma-joined ids of child processes that have a token with
                // adminstatus 2, or "" if there are none.
                parentProRow[4] = this.buildIdList(failedChildProcessQuery.list());
            }
        }
        // The logged time covers the whole loop, which may run one query per row or none.
        logExecuteTime(failedSubProcessSql, startEx2);
        
    }
    
    private void storeTokenData(List<Object[]> tokenRes) {
        // Row layout after rewriting: 0 processId, 1 tokenId, 2 node, 3 child-token count, 4
        // subProcessid, 5 actor id, 6 formatted comment time, 7 comment message, 8 vars JSON.
        for (Object[] tokenRow : tokenRes) {
            long processId = ((Number) tokenRow[0]).longValue();
            long tokenId = ((Number) tokenRow[1]).longValue();
            String jsonComments = (String) tokenRow[5];
            String vars = (String) tokenRow[8];
            Comment comment = getComment(jsonComments);
            tokenRow[5] = comment.getActorId();
            tokenRow[6] = getFormatDate(comment.getTime());
            tokenRow[7] = comment.getMessage();
            tokenData.put(processId, tokenRow);
            // Variables are parsed from the raw vars text read before the row was rewritten.
            loadDenorTableVariables(processId, tokenId, vars);
        }
    }
    
    private String getFormatDate(Date date) {
        // A null date gives an empty string. The formatter is created per call because
        // SimpleDateFormat is not thread-safe.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }
    
    private Comment getComment(String jsonComments) {
        // Works on a sorted copy and returns the comment that TokenCommentsComparator puts first.
        List<Comment> comments = tokenConvertor.convertComments(jsonComments);
        if (comments.isEmpty()) {
            return new Comment();//comment not exist.
        }
        List<Comment> list = new ArrayList<Comment>(comments);
        Collections.sort(list, new TokenCommentsComparator());
        return list.get(0);
    }

    /**
     * Appends one {name, type, value} array per variable to the list for "processId_tokenId".
     * Loading the same token twice appends duplicates, because the list is reused, not replaced.
     */
    private void loadDenorTableVariables(Long processId, Long tokenId, String varsJson) {
        String id = processId + "_" + tokenId;
        List<Object[]> tokenVars = variables.computeIfAbsent(id,k->new ArrayList<>());
        ArrayList<Object> parsedVars = null;
        Map<String, Object> valueMap, denormalizedVars = JsonObjectMapper.toMap(varsJson);
        for (Map.Entry<String, Object> entry : denormalizedVars.entrySet()) {
            // Each variable value must be a map with a "type" entry; a missing type makes
            // equalsIgnoreCase throw.
            valueMap = (Map<String, Object>) entry.getValue();
            String dataType = (String) valueMap.get("type");
            Object dataValue = this.tokenConvertor.getValueByDataType(valueMap);
            parsedVars = new ArrayList<Object>();
            parsedVars.add(entry.getKey());
            parsedVars.add(dataType);
            // List-typed variables store the literal "List" instead of their converted value.
            if (dataType.equalsIgnoreCase(Datatype.LIST.toString())) {
                parsedVars.add("List");
            } else {
                parsedVars.add(dataValue);
            }
            tokenVars.add(parsedVars.toArray());
        }
    }

    /**
     * Example: ids 5, 7, 9 give "5,7,9". The trailing comma is removed, and an empty list gives
     * "".
     */
    private String buildIdList(List<Number> result) {
        if (result.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Number id : result) {
            builder.append(id).append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }
    
    /**
     * Example: woIds "1,2" and fileWoIds "3" give "1,2,3". If both are "-1", the result is "" and
     * run switches to the full scan.
     */
    private String getAllWorkOrderIds() {
        String allWorkOrderIds = "";
        if (!"-1".equals(woIds)) {
            allWorkOrderIds = woIds;
        }
        if (!"-1".equals(fileWoIds)) {
            if ("".equals(allWorkOrderIds)) {
                return fileWoIds;
            }
            allWorkOrderIds = allWorkOrderIds + "," + fileWoIds;
        }
        return allWorkOrderIds;
    }
    
    /**
     * Returns the first variableQueryLimit ids, or all of them if there are fewer, joined with
     * commas.
     */
    private String getBachQueryId(String[] ids) {
        String[] tmpIds = ids;
        if (ids.length > variableQueryLimit) {
            tmpIds = Arrays.copyOf(ids, variableQueryLimit);
        }
        return StringUtils.join(tmpIds, ",");
    }

    /**
     * The SQL deliberately ends with "limit ", and syncDBDataByWorkOrderId appends the number.
     */
    private String getProcessIdSql(String ids) {
        StringBuilder sb = new StringBuilder("select pi.processid as woId from ttv_processinstance pi, ttv_template tp");
        sb.append(" where pi.templateid=tp.id and tp.typeid=2");
        sb.append(" and pi.updatedate >= ?");
        
        appendExtendCriteria(ids, sb);
        
        sb.append(" order by pi.processid desc limit ");
        return sb.toString();
    }

    private void appendExtendCriteria(String ids, StringBuilder sb) {
        // An empty id string adds no id filter at all.
        if (StringUtils.isNotEmpty(ids)) {
            sb.append(" and pi.processid in ( ");
            sb.append(toNumericList(ids));
            sb.append(" ) ");
        }
        
        if (!"-1".equals(workOrderStatus)) {
            sb.append(" and exists (select 1 from ttv_token tt where tt.processid=pi.processid and tt.operationalstatus in (");
            sb.append(toNumericList(workOrderStatus));
            sb.append(" )) ");
        }
    }

    /**
     * Each entry is parsed as a long and re-rendered, so only numbers reach the SQL. For example,
     * " 12, 7" becomes "12,7", while "", "1,,2" or "a" throw NumberFormatException, which is fatal
     * to the reader.
     */
    private String toNumericList(String values) {
        List<String> numbers = new ArrayList<String>();
        for (String value : values.split(",")) {
            numbers.add(String.valueOf(Long.parseLong(value.trim())));
        }
        return StringUtils.join(numbers, ",");
    }


}
