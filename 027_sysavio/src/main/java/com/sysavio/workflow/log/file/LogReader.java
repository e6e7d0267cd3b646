/*
 * Reads jBPM process logs for one process id from Elasticsearch, and falls back to FileLogReader
 * on the root path when the search finds nothing and a root was given. Each public method builds a
 * bool post-filter on processId, logType and, in the paged forms, nodeId. It adds sorting or
 * paging where needed, runs the search with a five-second wait and deserializes the hits through
 * LogDeserializer. Any exception, a timeout included, is logged and turned into 0 or an empty
 * list, so callers cannot tell an error from an absence of logs.
 */
package com.sysavio.workflow.log.file;

import static org.elasticsearch.index.query.QueryBuilders.termQuery;
import static org.elasticsearch.index.query.QueryBuilders.termsQuery;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.log.LogDeserializer;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;

public class LogReader {

    private static final Logger LOGGER = Logger.getLogger(LogReader.class);

    /**
     * Directory for the file fallback; it stays null with the client-only constructor, and then no
     * method ever consults files.
     */
    private String root;
    private final TransportClient client;

    /**
     * Upper bound for each blocking actionGet; past it the call throws, and the public method's
     * catch returns the empty result.
     */
    private static final TimeValue TIMEOUT = TimeValue.timeValueSeconds(5);

    private static final String PROCESS_ID = "processId";
    private static final String LOG_TYPE = "logType";
    private static final String NODE_ID = "nodeId";
    private static final String LOG_ID = "id";

    public LogReader(String root, TransportClient client){
        this.root = root;
        this.client = client;
    }

    public LogReader(TransportClient client){
        this.client = client;
    }

    public int count(long id, Class<? extends ProcessLog> type, Set<Long> nodeIds) {
        return count(id, Lists.newArrayList(type), nodeIds);
    }

    public int count(long id, Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds) {
        try {
            SearchRequestBuilder bld = getSearchRequestBuilder(getBasicFilterCriteria(id, types, nodeIds));
            int count = (int) getSearchResponse(bld).getHits().getTotalHits();
            // Only a zero total consults the files, so the count comes wholly from one source.
            if (count != 0 || root == null) return count;
            return new FileLogReader(root).count(id, types, nodeIds);
        }catch (Exception e){
            LOGGER.warn("Failed to read logs from ES for process Id: " + id , e);
            return 0;
        }
    }

    public List<ProcessLog> getLogs(long id, Class<? extends ProcessLog> type) {
        return getLogs(id, Lists.newArrayList(type));
    }

    public List<ProcessLog> getLogs(long id, Class<? extends ProcessLog> type, Set<Long> nodeIds, int start, int count, boolean descending) {
        return getLogs(id, Lists.newArrayList(type), nodeIds, start, count, descending);
    }

    public List<ProcessLog> getLogs(long id, Collection<Class<? extends ProcessLog>> types) {
        try {
            QueryBuilder filterBuilder = new BoolQueryBuilder()
                    .must(termQuery(PROCESS_ID, id))
                    .must((new BoolQueryBuilder()).should(termsQuery(LOG_TYPE, getLogTypes(types))));
            SearchRequestBuilder bld = getSearchRequestBuilder(filterBuilder);
            // Runs the same filter once only to learn the total hit count and uses that as the
            // page size, so the second search returns every match instead of the default first
            // page.
            bld.setSize((int) getSearchResponse(getSearchRequestBuilder(filterBuilder)).getHits().getTotalHits());
            setSortCrtieria(bld, false);
            List<ProcessLog> logs = getProcessLogs(bld);
            if(logs.isEmpty() && root != null){
                logs = new FileLogReader(root).getLogs(id, types);
            }
            return logs;
        }catch (Exception e){
            LOGGER.warn("Failed to read logs from ES for process Id: " + id , e);
            return Collections.<ProcessLog>emptyList();
        }
    }

    public List<ProcessLog> getLogs(long id, Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds, int start, int count, boolean descending) {
        try {
            SearchRequestBuilder bld = getSearchRequestBuilder(getBasicFilterCriteria(id, types, nodeIds));
            setSortCrtieria(bld, descending);
            // start is an offset into the sorted hits and count the page size: start 20, count 10,
            // descending returns the 21st to 30th highest ids.
            bld.setFrom(start);
            bld.setSize(count);
            List<ProcessLog> logs = getProcessLogs(bld);
            // An empty page also triggers the fallback, so paging past the last indexed hit asks
            // FileLogReader for the same window.
            if(logs.isEmpty() && root != null){
                logs = new FileLogReader(root).getLogs(id, types, nodeIds, start, count, descending);
            }
            return logs;
        }catch (Exception e){
            LOGGER.warn("Failed to read logs from ES for process Id: " + id , e);
            return Collections.<ProcessLog>emptyList();
        }
    }

    /**
     * Checks run in order and the first match wins; a class of none of the three kinds adds
     * nothing, so the array may be shorter than types or empty.
     */
    private static String[] getLogTypes(Collection<Class<? extends ProcessLog>> types){
        List<String> logTypes = new ArrayList<String>();
        for(Class<? extends ProcessLog> log : types){
            if(NodeLog.class.isAssignableFrom(log)){
                logTypes.add("nodeLog");
                continue;
            }
            if(MessageLog.class.isAssignableFrom(log)){
                logTypes.add("messageLog");
                continue;
            }
            if(ProcessStatusPerResourceLog.class.isAssignableFrom(log)){
                logTypes.add("resourceLog");
            }
        }
        return logTypes.toArray(new String[logTypes.size()]);
    }

    private Object[] getNodeIds(Set<Long> nodeIds){
        return nodeIds.toArray(new Long[nodeIds.size()]);
    }

    private SearchRequestBuilder getRequestBuilder(){
        return client.prepareSearch();
    }

    /**
     * All three clauses must hold; each inner bool has a single should, so it matches exactly when
     * its terms query does. nodeIds must not be null, since getNodeIds calls toArray on it.
     */
    private QueryBuilder getBasicFilterCriteria(long id, Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds){
        return new BoolQueryBuilder()
                .must(termQuery(PROCESS_ID, id))
                .must((new BoolQueryBuilder()).should(termsQuery(LOG_TYPE, getLogTypes(types))))
                .must((new BoolQueryBuilder()).should(termsQuery(NODE_ID, getNodeIds(nodeIds))));

    }

    private SearchRequestBuilder getSearchRequestBuilder(QueryBuilder filterBuilder){
        SearchRequestBuilder bld = getRequestBuilder();
        // Set as a post filter on a search with no query, so it alone decides which hits come
        // back.
        bld.setPostFilter(filterBuilder);
        return bld;
    }

    private void setSortCrtieria(SearchRequestBuilder bld, boolean descending){
        addSortCrtieria(bld, LOG_ID, "long", descending);
        addSortCrtieria(bld, LOG_TYPE, "string", descending);
    }

    private void addSortCrtieria(SearchRequestBuilder bld, String field, String type, boolean descending){
        FieldSortBuilder sort = SortBuilders.fieldSort(field);
        sort.order(descending ? SortOrder.DESC : SortOrder.ASC);
        // unmappedType lets the sort run on an index whose mapping lacks the field instead of
        // failing the search.
        sort.unmappedType(type);
        bld.addSort(sort);
    }

    private List<ProcessLog> getProcessLogs(SearchRequestBuilder bld){
        return LogDeserializer.convert(getSearchResponse(bld).getHits().getHits());
    }

    private SearchResponse getSearchResponse(SearchRequestBuilder bld){
        Stopwatch stopwatch = Stopwatch.createStarted();
        LOGGER.debug("Fetch Process Log  by :\n " + bld.toString());
        SearchResponse resp = bld.execute().actionGet(TIMEOUT);
        LOGGER.debug("actionGet: hits:" + resp.getHits().getHits().length + " in " + Watch.cost(stopwatch));
        return resp;
    }

}
