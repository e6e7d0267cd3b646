/*
 * Keeps the "wfs" Elasticsearch index in line with workflow processes and answers process searches
 * from it. Saves, deletes and GUI updates arrive mostly as mediator events and run as timed tasks
 * on a single-thread scheduler. Full saves go through a bulk processor, while deletes and partial
 * updates call the client directly and wait up to the write timeout. Deletes that keep failing can
 * be parked in cluster-wide sets, which a background thread drains once a minute on the master
 * node. Searches turn UI search parameters into post filters and convert each hit into a
 * WFSearchResult. start must run before any other method, since it creates the client, bulk
 * processor, scheduler and cache that the rest use.
 */
package com.sysavio.workflow.driver.search.elasticsearch;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.neptune.es.CmsTransportClient;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchProgressStatusResult;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.TimeoutTaskScheduler;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.driver.event.ProcessStopStatusResyncEvent;
import com.sysavio.workflow.driver.internal.IWorkOrderLoader;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchService;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.search.event.ProcessGUIPartialUpdateEvent;
import com.sysavio.workflow.driver.search.event.ProcessPersistEvent;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.hibernate.SessionFactory;

/**
 * Serves as the search service, as its own persistence helper for the retry synchronizers, and as
 * a mediator colleague receiving process events.
 */
public class WFSElasticSearchService extends SearchService implements IWFSElasticSearchPersistanceHelper, IColleague {
	/**
	 * Largest page fetched per request when paging in expressSearch with a consumer, and the
	 * starting value of maxResultWindow.
	 */
	public static final int MAX_SEARCH_RESULT_SIZE = 10000;
	/**
	 * 5 * 60 * 1000 = 300000 ms, so getMaxResultWindow reads the index setting at most once every
	 * five minutes.
	 */
	private static final long EXPIRE_FOR_RETRIEVE = 5*60*1000;
	private static final Logger LOGGER = Logger.getLogger(WFSElasticSearchService.class);
    /**
     * True when the system property "workflow.elasticsearch.sync.util" is unset or empty; failed
     * deletes are then kept in cluster sets for retry, otherwise saveFailedProcessId throws.
     */
    private static final boolean USE_HAZELCAST_TO_HANDLE_FAILED_ATTEMPT = System.getProperty("workflow.elasticsearch.sync.util", "").isEmpty();

    private CmsTransportClient client;
    private WfsEsProcessHelper esProcessHelper = WfsEsProcessHelper.getInstance();
    private static final String SAVE_FAILED_MAP = "ES_SAVE_MAP";
    private static final String DELETE_FAILED_MAP = "ES_DELETE_MAP";
    /**
     * Two worker threads run the WfsEsPersistanceSynchronizer tasks that the background thread
     * submits.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    private IWFSElasticSearchPersistanceHelper persistanceHelper;
    private Thread asyncESSynchronizer;
    private boolean running = true;
    private TimeoutTaskScheduler<Void> scheduler;
    /**
     * Timeout in ms passed to the scheduler for each persist or partial-update task.
     */
    private long taskExecutinTimeoutMs = 5000;
    private BulkProcessor processor;
    /**
     * Maps process id to its last saved stop status; it holds at most 100000 entries, each dropped
     * 24 hours after being written.
     */
    private Cache<Long, ProcessStatus> stoppedProcessesStatusCache;
	// Looked up lazily on first use
    private IClusterService clusterService;
	private long lastRetrieveTimeMillis;
	/**
	 * Last known value of the index's max result window, returned while the cached value has not
	 * expired.
	 */
	private int maxResultWindow = MAX_SEARCH_RESULT_SIZE;


	public WFSElasticSearchService(SessionFactory factory) {
        super(factory);
    }

    /**
     * Passes the work order loader to the superclass, which loadWorkOrder in loadProcess relies
     * on.
     */
    public WFSElasticSearchService(SessionFactory factory, IWorkOrderLoader workOrderLoader) {
        super(factory);
        setPersistenceService(workOrderLoader);
     }

    /**
     * Counts the processes with the given status.
     */
    @Override
    public int count(ProcessStatus status) {
        return expressCount(getSearchCriteriaByProcessStatus(status));
    }
    
    @Override
    public int count(List<ProcessStatus> list) {
        // Turns the status list into search criteria and reads the count the same way as
        // count(ProcessStatus).
        return expressCount(getSearchCriteriaByProcessStatusList(list));
    }

    @Override
    public void start() {
         LOGGER.debug("Starting WFSElasticSearch service...");

        // The cache is rebuilt on every start, so stop statuses recorded before a restart are
        // lost.
        stoppedProcessesStatusCache = CacheBuilder.newBuilder().maximumSize(100000).expireAfterWrite(24, TimeUnit.HOURS).build();
        try {
            // A failure here or in any later step is caught below and only logged, so start
            // returns normally and the fields assigned after the failing step stay unset.
            client = new CmsTransportClient(getESPropertiesFileName());

            // Index requests are batched and flushed every 5 seconds.
            processor = BulkProcessor.builder(client.getTransportClient(), createListener())
                    .setFlushInterval(TimeValue.timeValueSeconds(5))
                    .build();
            // One thread, so persist tasks run one after another in the order they are submitted.
            scheduler = new TimeoutTaskScheduler<>("process-elasticsearch-save", 1, 1);
            scheduler.start();

            // Add listener for handling events.
            DefaultMediator.getInstance().register(this);
            // The retry synchronizers call back through this helper, which is this service itself.
            persistanceHelper = this;
            // Reset to true so the service can be started again after stop has cleared the flag.
            running = true;
            asyncESSynchronizer = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (running ) {
                        // Process delete failed attempt
                        if (USE_HAZELCAST_TO_HANDLE_FAILED_ATTEMPT && getClusterService().isMaster()) {
                            // Only the master node drains the sets, so each parked id is retried
                            // by a single node.
                            Set<Long> failedSet = getClusterService().getInstance().getSet(DELETE_FAILED_MAP);
                            if (failedSet != null) {
                                // Takes a snapshot in an array and removes each id before
                                // submitting it, so ids added while the loop runs are left for the
                                // next pass.
                                Long[] wip = failedSet.toArray(new Long[failedSet.size()]);
                                for (Long procId : wip) {
                                    failedSet.remove(procId);
                                    // The third argument is true for ids from the delete set,
                                    // telling the synchronizer to delete rather than save.
                                    Runnable synchronizer = new WfsEsPersistanceSynchronizer(procId, persistanceHelper, true);
                                    executor.execute(synchronizer);
                                }
                            }
                            // Process save failed attempt
                            failedSet = getClusterService().getInstance().getSet(SAVE_FAILED_MAP);
                            if (failedSet != null) {
                                Long[] wip = failedSet.toArray(new Long[failedSet.size()]);
                                for (Long procId : wip) {
                                    failedSet.remove(procId);
                                    // Same as the delete pass, but with false, so the synchronizer
                                    // saves the process again.
                                    Runnable synchronizer = new WfsEsPersistanceSynchronizer(procId, persistanceHelper, false);
                                    executor.execute(synchronizer);
                                }
                            }
                        }

                        try {
                            // One pass per minute; an interrupt from stop wakes the sleep and ends
                            // the loop.
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    // Runs once the loop ends, so already queued synchronizers may finish but no
                    // new ones are accepted.
                    executor.shutdown();
                }
            });
            asyncESSynchronizer.start();

            LOGGER.debug("Started WFSElasticSearch service");
        } catch (Exception e) {
            // Connection or setup failures are logged, not rethrown, so the service stays
            // registered and its thread keeps running even without a working client.
            LOGGER.error("Could not connect to ElasticSearch.", e);
        }
    }

    // Returns the filename that included the parameter used for es
    public static String getESPropertiesFileName() {
        // With the default directory this resolves to
        // /opt/sysavio/cms/conf/workflow/WFSElasticSearch.properties.
        String dirName = System.getProperty("com.sysavio.cms.product.dir", "/opt/sysavio/cms");
        // A relative product directory is made absolute against the working directory by
        // getAbsolutePath.
        File file = new File(dirName, "/conf/workflow/WFSElasticSearch.properties");
        return file.getAbsolutePath();
    }
    
    @Override
    public void stop() {
        LOGGER.debug("Stopping ElasticSearch service...");
        // The scheduler is stopped first so no new persist tasks start while the rest shuts down.
        if (scheduler != null) {
            scheduler.stop();
        }
        if (asyncESSynchronizer != null) {
            asyncESSynchronizer.interrupt();
        }
        // Set after the interrupt; the loop also exits through the interrupt if it is sleeping at
        // that moment.
        running = false;
        // Remove listener from event handling.
        DefaultMediator.getInstance().unregister(this);

        try {
            // Closing the bulk processor before the client lets it send any pending index requests
            // while the connection is still open.
            if (processor != null) {
                processor.close();
            }
            client.close();
        } catch (Exception ex) {
            LOGGER.error(ex);
        }
        LOGGER.debug("Stopped ElasticSearch service.");
    }

    @Override
    public void save(WorkflowProcess process) throws Exception {
        // A null process, an id below 1 or a missing root token returns without indexing anything.
        if (isInvalidProcess(process)) {
            return;
        }

        final String id = String.valueOf(process.getId());
        LOGGER.debug("Saving process[ "+id+"] status:"+process.getStatus());
        // Stopped processes are remembered so a later save with an active status can be detected
        // and logged.
        if(process.isStopStatus()){
        	stoppedProcessesStatusCache.put(process.getId(), process.getStatus());
		}else{
        	// This check must come before the invalidate below, otherwise the cache entry is
        	// already gone and the check is always false.
        	if(overWriteStopedProcessToLiving(process)){
				LOGGER.debug("Updating a stoped process to living status: [" + id + "] status:" + process.getStatus());
			}
			stoppedProcessesStatusCache.invalidate(process.getId());
		}
        // Builds the full process document that is sent as the index request source.
        XContentBuilder source = esProcessHelper.createProcess(process);
        try {
        	// The request is only queued; the bulk processor sends it at its next flush, within 5
        	// seconds, and failures show up only in the listener's log.
        	processor.add(client.prepareIndex("wfs", "_doc", id).setSource(source).request());
        } finally {
            source.close();
        }
    }

	/**
	 * True only when the cache still holds a stop status for this id and the new status is in the
	 * active set, for example a stopped process saved again as running.
	 */
	private boolean overWriteStopedProcessToLiving(WorkflowProcess process){
		return stoppedProcessesStatusCache.getIfPresent(process.getId())!=null && ProcessStatus.getActiveSet().contains(process.getStatus());
	}

    /**
     * Re-indexes the whole document synchronously through trySaving instead of queueing it on the
     * bulk processor, keeping the inactive process in the index.
     */
    private void softDelete(WorkflowProcess process) throws IOException {
        if (isInvalidProcess(process)) {
            return;
        }
        final String id = String.valueOf(process.getId());
        LOGGER.debug("Saving process ["+id+"]");
        try (XContentBuilder source = esProcessHelper.createProcess(process)) {
            LOGGER.debug("Saving process[" + id + "] to es :\n "+org.elasticsearch.common.Strings.toString(source));
            esProcessHelper.trySaving(id, source, client.getTransportClient());
        }
    }

    /**
     * Shared guard for save, softDelete and partialUpdateForGUI; ids must be positive and a root
     * token present.
     */
    private boolean isInvalidProcess(WorkflowProcess process) {
        return process == null || process.getId() < 1 || process.getRootToken() == null;
    }
    
    @Override
    public void save(WFSearchResult result) throws Exception {
        // Skips results without a positive process id or a positive token id.
        if (result == null || result.getProcessId() < 1 || result.getToken().getTokenId() < 1) {
            return;
        }

        final String procId = String.valueOf(result.getProcessId());

        LOGGER.debug("Saving process["+procId+"]");
        XContentBuilder source = esProcessHelper.createBuilder(result);
        try {
            // Sent through savingNoWait, without going through the bulk processor.
            esProcessHelper.savingNoWait(procId, source, client.getTransportClient());
        } finally {
            source.close();
        }
    }

    /**
     * Parks an id for the background retry thread, or, when retry is disabled by the system
     * property, logs a fatal message and throws.
     */
    private void saveFailedProcessId(long id, boolean deleting) {
        String flag = deleting ? "delete" : "save";
        // With the property set the RuntimeException reaches the caller; in ProcessSaveCallable it
        // is caught and logged.
        if (!USE_HAZELCAST_TO_HANDLE_FAILED_ATTEMPT) {
            String msg = "Failed attempt of saving process Id " + id + " to reindex later for " + flag + " operation.";
            LOGGER.fatal(msg);
            throw new RuntimeException(msg);
        }
        LOGGER.info("Saving process Id " + id + " to reindex later for " + flag + " operation.");
        String key = deleting ? DELETE_FAILED_MAP : SAVE_FAILED_MAP;
        // The cluster set is shared across nodes, so any node can park an id and the master
        // retries it.
        Set<Long> failedSet = getClusterService().getInstance().getSet(key);
        failedSet.add(id);
    }

    @Override
    public void delete(long id) throws Exception {
        LOGGER.debug("Deleting process[" + id + "]");
        String procId = String.valueOf(id);
        Stopwatch stopwatch=Stopwatch.createStarted();
        // Retries once a second; with a write timeout of 3000 ms, for example, about three or four
        // attempts are made before the id is parked for the delete retry.
        while (!esProcessHelper.tryDeleting(procId, client.getTransportClient())) {
            try {
                Thread.sleep(1000);
                
            } catch (Exception e) {
            }

            /**
             * Give up once the write timeout has elapsed.
             */
            if(stopwatch.elapsed(TimeUnit.MILLISECONDS)>client.getSettings().getWriteTimeoutMs()){
                saveFailedProcessId(id, true);
                return;
            }
        }
    }

    @Override
    public void softDelete(long id) throws Exception {
        String procId = String.valueOf(id);
        // Marks the document inactive with a partial update instead of removing it, and waits up
        // to the write timeout for the reply.
        final XContentBuilder contentBuilder = JsonXContent.contentBuilder().startObject();
        contentBuilder.field("isActive", false);
        contentBuilder.endObject();
        final UpdateRequest updateRequest = new org.elasticsearch.action.update.UpdateRequest("wfs", "_doc", procId);
        updateRequest.doc(contentBuilder);
        client.update(updateRequest).get(client.getSettings().getWriteTimeoutMs(), TimeUnit.MILLISECONDS);
    }


    @Override
    public List<WFSearchResult> expressSearch(SearchCriteria searchCriteria) {
        LOGGER.debug("Starting expressSearch --> ");
        // Sort parameters go to the sort list and parameters with a where clause go to the filter
        // list; other parameters are dropped.
        final List<SearchParameterBase> searchParameters = searchCriteria.getSearchList();
        final List<SearchParameterBase> sortList = new ArrayList<>();
        final List<SearchParameterBase> whereList = new ArrayList<>();
        boolean getChildren = false;
        for (SearchParameterBase param : searchParameters) {
            if (param instanceof SortParameter) {
                sortList.add(param);
            } else {
                if (param.getPartialWhereClause() != null) {
                    // "getChildren" is not a filter: it only switches the search to loading one
                    // process with its sub-process tree.
                    if ("getChildren".equalsIgnoreCase(param.getFieldName())) {
                        getChildren = true;
                    } else {
                        whereList.add(param);
                    }
                }
            }
        }

        List<WFSearchResult> results = Lists.newArrayList();

        // In that mode the result holds at most one entry, the process named by the id parameter,
        // or none when it cannot be loaded.
        if (getChildren) {
            final WFSearchResult childProcess = expressSearchSubProcess(whereList);
            Optional.ofNullable(childProcess).ifPresent(results::add);
        } else {
            results = expressSearchTopLevelProcesses(searchCriteria, whereList, sortList);
        }
        return results;
    }
    
    @Override
    public void expressSearch(SearchCriteria searchCriteria, final IProcessSearchService.BulkDataSetConsumer consumer) {
    	// Treats recordsCount as the end position and fetches in steps of at most
    	// MAX_SEARCH_RESULT_SIZE, handing each page to the consumer; the criteria object is
    	// changed in place.
    	int startingRecordNumber=searchCriteria.getStartingRecordNumber();
    	int recordsCount=searchCriteria.getRecordsCount();
    	int currentRecordNumber=startingRecordNumber;
		do {
			Stopwatch stopwatch = Stopwatch.createStarted();
			// Example: start 0 and count 25000 give steps of 10000, 10000 and 5000, ending at
			// 25000.
			int stepLength = recordsCount - currentRecordNumber;
			stepLength = stepLength > MAX_SEARCH_RESULT_SIZE ? MAX_SEARCH_RESULT_SIZE : stepLength;
			// The criteria is rewritten for each step, so after the call it holds the last page's
			// start and size, not the caller's values.
			searchCriteria.setStartingRecordNumber(currentRecordNumber);
			searchCriteria.setRecordsCount(stepLength);
			final List<WFSearchResult> wfSearchResults = expressSearch(searchCriteria);
			consumer.consume(wfSearchResults);
			// The body runs at least once; when the start is already at or past recordsCount the
			// step is zero or negative, and the top-level search then leaves the size unset.
			currentRecordNumber += stepLength;
			LOGGER.debug("The cost time to perform paging(" + currentRecordNumber + ", " + stepLength + ") search : "
					+ Watch.cost(stopwatch));
		} while (currentRecordNumber < recordsCount);
    }

    private WFSearchResult expressSearchSubProcess(List<SearchParameterBase> whereList) {
        final Stopwatch stopwatch=Stopwatch.createStarted();
        // The process id comes from the "id" predicate; the mere presence of a "hidesubprocess"
        // field suppresses loading sub-processes.
        long processId = findParentProcessId(whereList);
        boolean hidesubprocess = findField(whereList, "hidesubprocess") != null;
        final WFSearchResult childProcess = loadProcess(processId, hidesubprocess);
        LOGGER.debug("Total getChildren: " + Watch.cost(stopwatch));
        return childProcess;
    }

    /**
     * Builds the result from the live process loaded through the superclass, not from the index; a
     * process that cannot be loaded gives null.
     */
    private WFSearchResult loadProcess(long processId, boolean hidesubprocess) {
        final WorkflowProcess proc = loadWorkOrder(processId);
        if (proc == null) {
            return null;
        }

        final WFSearchResult result = new WFSearchResult();
        result.setProcessId(proc.getId());
        result.setProcessDefinitionName(proc.getProcessDefinition().getFullName());

        final CustomToken sourceToken = proc.getRootToken();
        final WFToken token = new WFToken();
        result.setToken(token);
        result.setRootTokenId(sourceToken.getId());
        refillToken(token, sourceToken);
        // Sub-processes are read from the index and then have their token children replaced from
        // the live processes.
        if (!hidesubprocess) {
            final List<WorkflowProcess> processList = Lists.newArrayList(proc.getSubProcessInstances());
            refillSubProcess(result, processList);
        }
        return result;
    }

    private void refillToken(WFToken targetToken, CustomToken sourceToken) {
        // Statuses are stored as enum ordinals, so reordering those enums changes the stored
        // numbers.
        targetToken.setAdministrativeStatus(sourceToken.getRequestedStatus().ordinal());
        targetToken.setEndTime(sourceToken.getEnd());
        // Error comment and time stay unset when the token has no error details.
        if (sourceToken.getErrorDetails() != null) {
            targetToken.setErrorComment(sourceToken.getErrorDetails().getMessage());
            targetToken.setErrorTime(sourceToken.getErrorDetails().getTime());
        }

        targetToken.setNodeName(sourceToken.getCurrentNode().getName());
        targetToken.setOperationalStatus(sourceToken.getStatus().ordinal());
        targetToken.setProcessId(sourceToken.getProcessInstance().getId());
        targetToken.setStartTime(sourceToken.getStart());
        targetToken.setTokenId(sourceToken.getId());
        refillChildrenToken(targetToken, sourceToken);
    }

    private void refillChildrenToken(WFToken targetToken, CustomToken sourceToken) {
        // Clearing first means a token refilled twice, as sub-process tokens from the index are,
        // does not collect duplicate children.
        targetToken.getChildren().clear();
        Iterator<CustomToken> itr = sourceToken.getChildTokens().iterator();
        while (itr.hasNext()) {
            CustomToken sourceChildToken = itr.next();
            WFToken wfChildToken = new WFToken();
            refillToken(wfChildToken, sourceChildToken);
            targetToken.addChild(wfChildToken);
        }
    }

    private void refillSubProcess(WFSearchResult result, List<WorkflowProcess> processList) {
        // Collects two sources, active index records for the known sub-process ids and active
        // records whose parentProcessId is this process, and merges them.
        final Set<Long> idSet = processList.stream().map(sc -> sc.getId()).collect(Collectors.toSet());
        final List<WFSearchResult> esProcessList = fetchProcessinES(idSet); 

        // Also fetch the active processes indexed under this parent process id.
        final List<WFSearchResult> subProcessInNonBranchedNode = fetchSubProcessInES(result.getProcessId());
        if (!subProcessInNonBranchedNode.isEmpty()) {
            esProcessList.addAll(subProcessInNonBranchedNode);
        }
        
        // Drop records with a process id already seen.
        Set<WFSearchResult> subProcesses = filterDuplicatedRecord(esProcessList);
        for (WFSearchResult subProcess : subProcesses) {
            // A sub-process found only through parentProcessId has no live process here, so its
            // token keeps the children read from the index.
            final WorkflowProcess proc = processList.stream().filter(x -> (subProcess.getProcessId() == x.getId())).findAny().orElse(null);
            if (proc != null) {
                refillChildrenToken(subProcess.getToken(), proc.getRootToken());
            }
            result.addChild(subProcess);
        }
    }

    /**
     * Keeps the first record for each process id in list order, so records found by sub-process id
     * win over those found by parent id.
     */
    private Set<WFSearchResult> filterDuplicatedRecord(List<WFSearchResult> esProcessList) {
        Set<WFSearchResult> subProcesses = Sets.newLinkedHashSet();
        Set<Long> idSet = Sets.newConcurrentHashSet();
        for (WFSearchResult wfSearchResult : esProcessList) { 
            if (!idSet.contains(wfSearchResult.getProcessId())) {
                subProcesses.add(wfSearchResult);
                idSet.add(wfSearchResult.getProcessId());
            }
        }
        return subProcesses;
    }

    private List<WFSearchResult> fetchProcessinES(final Set<Long> idSet) {
        SearchRequestBuilder bld = client.prepareSearch("wfs");
        esProcessHelper.addResultProperties(bld);
        // Only active documents whose id is in the set; no size is set, so the search's default
        // page size limits how many come back.
        QueryBuilder filterBuilder = new BoolQueryBuilder()
                .must( QueryBuilders.termsQuery("id", idSet))
                .must(QueryBuilders.termQuery("isActive", true));
        bld.setPostFilter(filterBuilder);
        LOGGER.debug("Request to ES \n" + bld.toString());
        SearchResponse resp = bld.execute().actionGet(client.getSettings().getReadTimeoutMs());
        return extractToResultList(resp);
    }
    
    private WFSearchResult fetchProcessInESById(long processId) {
    	SearchRequestBuilder bld = client.prepareSearch("wfs");
        esProcessHelper.addResultProperties(bld);
        QueryBuilder filterBuilder = new BoolQueryBuilder()
                .must(QueryBuilders.termQuery("id", processId))
                .must(QueryBuilders.termQuery("isActive", true));
        bld.setPostFilter(filterBuilder);
        LOGGER.debug("Send request to ES \n" + bld.toString());
        SearchResponse resp = bld.execute().actionGet(client.getSettings().getReadTimeoutMs());
        // Returns the first active hit for the id, or null when none is indexed or the only
        // document is inactive.
        return Iterables.getFirst(extractToResultList(resp), null);
    }

    private List<WFSearchResult> fetchSubProcessInES(long parentProcessId) {
        SearchRequestBuilder bld = client.prepareSearch("wfs");
        esProcessHelper.addResultProperties(bld);
        // Matches active documents indexed with this parent id, catching sub-processes not listed
        // in the live process's sub-process instances.
        QueryBuilder filterBuilder = new BoolQueryBuilder()
                .must( QueryBuilders.termQuery("parentProcessId", parentProcessId))
                .must(QueryBuilders.termQuery("isActive", true));
        bld.setPostFilter(filterBuilder);
        LOGGER.debug("Send request to ES \n" + bld.toString());
        SearchResponse resp = bld.execute().actionGet(client.getSettings().getReadTimeoutMs());
        return extractToResultList(resp);
        
    }

    private SearchParameterBase findField(List<SearchParameterBase> list, String fieldName) {
        // Case-insensitive match on field name; returns any matching parameter, or null.
        return list.stream().filter(x -> (StringUtils.equalsIgnoreCase(fieldName, x.getFieldName()))).findAny().orElse(null);
    }

    private long findParentProcessId(List<SearchParameterBase> whereList) {
        String processIdPredicate = null;
        for (SearchParameterBase param : whereList) {
            String esPropertyName = WfsEsParameters.mapUIColumnToESProperty(param.getFieldName());
            if ("id".equalsIgnoreCase(esPropertyName)) {
                processIdPredicate = param.getPredicate();
                // Keeps the text after the first "= ", for example "id = 42" gives "42".
                processIdPredicate = processIdPredicate.substring(processIdPredicate.indexOf("= ") + 2);
                break;
            }
        }

        // -1 is passed as the fallback when no id predicate is found or the text is not a number.
        return Configuration.toLong(processIdPredicate, -1L);
    }

    private List<WFSearchResult> expressSearchTopLevelProcesses(SearchCriteria searchCriteria, List<SearchParameterBase> whereList, List<SearchParameterBase> sortList) {
        Stopwatch topStopwatch=Stopwatch.createStarted();
        SearchRequestBuilder bld = client.prepareSearch("wfs");
        esProcessHelper.addResultProperties(bld);
        for (SearchParameterBase sortParam : sortList) {
            final String sortField = WfsEsParameters.mapUIColumnToESProperty(sortParam.getFieldName());
            final FieldSortBuilder sort = SortBuilders.fieldSort(sortField);
            // Only SortingOrder.DESCENDING sorts descending; any other order, null included, sorts
            // ascending.
            sort.order(SortingOrder.DESCENDING.equals(sortParam.getSortingOrder()) ? SortOrder.DESC : SortOrder.ASC);
            bld.addSort(sort);
        }

        // A count of zero or less leaves the size unset, so the request uses the search default
        // page size.
        bld.setFrom(searchCriteria.getStartingRecordNumber());
        if (searchCriteria.getRecordsCount() > 0) {
            bld.setSize(searchCriteria.getRecordsCount());
        }

        List<QueryBuilder> filterBuilders = new LinkedList<>();
        // Inactive documents are excluded unless the criteria contains a field named "all".
        if (addActiveFilter(whereList)) {
            filterBuilders.add(QueryBuilders.termQuery("isActive", true));
        }

        for (SearchParameterBase param : whereList) {
            final QueryBuilder filterBuilder = WFSElasticSearchFilterBuilder.getFilterBuilder(param);
            Optional.ofNullable(filterBuilder).ifPresent(filterBuilders::add);
        }

        // Every filter is a must clause, so a hit has to satisfy all of them.
        BoolQueryBuilder filterBuilder = QueryBuilders.boolQuery();
        for (QueryBuilder filter : filterBuilders) {
        	filterBuilder.must(filter);
        }
        // Set as a post filter over an otherwise unrestricted query; the response's total hits
        // count only hits that pass it.
        bld.setPostFilter(filterBuilder);
        Stopwatch stopwatch=Stopwatch.createStarted();
        LOGGER.debug("Send search request to es :\n"+bld.toString());
        LOGGER.debug("ES Request: " + bld.toString());
        SearchResponse resp = bld.execute().actionGet(client.getSettings().getReadTimeoutMs());
        LOGGER.debug("actionGet: " + Watch.cost(stopwatch));
        List<WFSearchResult> processes = extractToResultList(resp);
        LOGGER.debug("Total top level expressSearch: " + Watch.cost(topStopwatch));
        return processes;
    }

    private List<WFSearchResult> extractToResultList(SearchResponse resp){
    	Stopwatch stopwatch = Stopwatch.createStarted();
        List<WFSearchResult> processes = Lists.newArrayList();
        final SearchHits hits = resp.getHits();
        // The total hit count is passed to convert with every hit, so each result can carry the
        // size of the whole match, not only of this page.
        long totalHits = hits.getTotalHits();
        for (SearchHit hit : hits.getHits()) {
            addToProcessList(processes,hit,totalHits);
        }
        LOGGER.debug("Object conversions: " + Watch.cost(stopwatch));
        return processes;
    }

    private void addToProcessList(List<WFSearchResult> processes, SearchHit hit, long totalHits) {
        final WFSearchResult process = esProcessHelper.convert(hit, totalHits);
        // Hits that convert maps to null are left out of the list.
        Optional.ofNullable(process).ifPresent(processes::add);
    }

    private boolean addActiveFilter(List<SearchParameterBase> parameters) {
        // True when no "all" field is present, meaning only active processes are wanted.
        return findField(parameters, "all") == null;
    }

    @Override
    public int expressCount(SearchCriteria criteria) {
        // Runs the full search and reads the count carried by the first result, so a search with
        // no hits returns 0.
        List<WFSearchResult> result = this.expressSearch(criteria);
        final WFSearchResult firstResult = Iterables.getFirst(result, null);
        return firstResult == null ? 0 : (int)firstResult.getSearchResultCount();
    }

	@Override
	public int getMaxResultWindow() {
		// lastRetrieveTimeMillis starts at 0, so the first call always reads the setting from the
		// index.
		final boolean expire = (System.currentTimeMillis() - lastRetrieveTimeMillis) > EXPIRE_FOR_RETRIEVE;
		if (expire) {
			final GetSettingsResponse response = client.getTransportClient().admin().indices()
					.prepareGetSettings("wfs").get();
			Settings settings = response.getIndexToSettings().get("wfs");
	        Integer value= Optional.ofNullable(settings).map(e->e.getAsInt(IndexSettings.MAX_RESULT_WINDOW_SETTING.getKey(),null)).orElse(null);
	        LOGGER.debug("Get index setting 'index.max_result_window' is "+value);
	        // If the index has no such setting the previous value is kept, which is 10000 until a
	        // value is read.
	        maxResultWindow=value==null? maxResultWindow: value;
			lastRetrieveTimeMillis=System.currentTimeMillis();
		}
		return maxResultWindow;
	}

    @Override
    public String getColleagueName() {
        return this.getClass().getName();
    }

    @Override
    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.NORMAL;
    }

    @Override
    public void receive(WorkflowEvent event) {
        if (event instanceof ProcessGUIPartialUpdateEvent) {
        	WorkflowProcess process = ((ProcessGUIPartialUpdateEvent) event).getProcess();
        	// The GUI update runs on the scheduler with the task timeout, so the mediator thread
        	// does not wait for the index.
        	scheduler.execute(()->{partialUpdateForGUI(process);return null;}, createTaskName(process), taskExecutinTimeoutMs);
        } else if (event instanceof ProcessPersistEvent) {
        	WorkflowProcess process = ((ProcessPersistEvent) event).getProcess();
        	// Read only to log the status the process had when it was stopped.
        	ProcessStatus status = stoppedProcessesStatusCache.getIfPresent(process.getId());
			if (overWriteStopedProcessToLiving(process)) {
				LOGGER.debug("Received event to overwrite a stopped process-> " + process.getId() + ",status="+status+"  to process->  " + info(process, event));
			}
			if (process.isStopStatus()) {
				LOGGER.debug("The process is stopped status, syncing it up to elasticsearch , Process->"+info(process,event));
			}
            // Save or delete work for the event is queued behind earlier tasks on the single
            // scheduler thread.
            scheduler.execute(new ProcessSaveCallable((ProcessPersistEvent)event), createTaskName(process), taskExecutinTimeoutMs);
        }
        // Checked independently of the chain above, to repair stopped processes whose stop status
        // never reached the index.
        if(event instanceof ProcessStopStatusResyncEvent){
        	WorkflowProcess process = ((ProcessStopStatusResyncEvent) event).getProcess();
        	if(process!=null && process.isStopStatus()) {
				WFSearchResult processInEs = fetchProcessInESById(process.getId());
				// Re-saves when the index has no active document for the process or holds it with
				// a non-stop status.
				if (processInEs == null || processInEs.isNotStopStatus()) {
					LOGGER.warn("Found a Process is stopped, but not sync up to elasticsearch, re-sync it. Process->"+process);
					scheduler.execute(new ProcessSaveCallable(new ProcessPersistEvent(process,false)),createTaskName(process),taskExecutinTimeoutMs);
				};
			}
		}
    }

    private String info(WorkflowProcess process,WorkflowEvent event){
    	return ""+process+", source="+Watch.toString(event.getSource())+", createTime="+event.getCreateTime()
				+", deliverTime="+event.getDeliverTime();
	}

    /**
     * Used as the scheduler's name for each task of this process.
     */
    private String createTaskName(WorkflowProcess process){
        return "Persist Process <"+process.toString()+"> into ElasticSearch";
    }

    private void partialUpdateForGUI(WorkflowProcess process) {
        if (isInvalidProcess(process)) {
            return;
        }

        final String id = String.valueOf(process.getId());
        try (XContentBuilder builder = esProcessHelper.createGUIParitalUpdateBuilder(process)) {
            final UpdateRequest updateRequest = new org.elasticsearch.action.update.UpdateRequest("wfs", "_doc", id);
            updateRequest.doc(builder);
            // Only the GUI fields are written; the update waits up to the write timeout and any
            // failure, timeout included, is only logged.
            client.update(updateRequest).get(client.getSettings().getWriteTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LOGGER.error(process + ", failed to persist in ElasticSearch", e);
        }
    }

    private IClusterService getClusterService() {
    	// Looked up on first call and then reused.
    	if(clusterService==null) {
    		clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
    	}
        return clusterService;
    }

    /**
     * Turns a persist event into a save, a delete or a re-index, logging any exception so a
     * failing task does not propagate out of call.
     */
    private class ProcessSaveCallable implements Callable<Void> {
        private ProcessPersistEvent event;
        ProcessSaveCallable(ProcessPersistEvent evt) {
            this.event = evt;
        }

        @Override
        public Void call() throws Exception {
            final WorkflowProcess process = this.event.getProcess();
            try {
                // Only deleted events lead to removal or re-index; all others save the full
                // process.
                if(this.event.isDeleted()) {
                    if (this.event.getProcess().isActive()) {
                        // Active process: remove it from the index
                        delete(process.getId());
                    } else {
                        // Inactive process: keep it indexed with its current state
                        softDelete(process);
                    }
                } else {
                    save(process);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to persist " + process + "  in ElasticSearch", e);
            }
            return null;
        }
    }

    private BulkProcessor.Listener createListener() {
        return new BulkProcessor.Listener() {
            @Override
            public void beforeBulk(long executionId, BulkRequest request) {
            }

            @Override
            public void afterBulk(long executionId, BulkRequest request, Throwable e) {
                // A whole bulk request that failed is only logged; its ids are not parked for
                // retry.
                LOGGER.warn(":(", e);
            }

            @Override
            public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
                LOGGER.debug("Bulk request took " + response.getTook().getMillis() + "msec");

                // Item failures inside a successful bulk are logged as a message, with no retry.
                if (response.hasFailures()) {
                    LOGGER.warn(response.buildFailureMessage());
                }
            }
        };
    }

    @Override
    public List<WFSearchResult> expressSearch(int from, int size, List<List<SearchParameterBase>> connectedWithOr) {
        SearchRequestBuilder bld = client.prepareSearch("wfs");
        esProcessHelper.addResultProperties(bld);
        bld.setFrom(from);
        if(size>0){
            bld.setSize(size);
        }

        // Each inner list is combined with AND and the lists are joined as should clauses, so a
        // hit must match at least one list; an empty outer list adds no clauses and every document
        // matches.
        BoolQueryBuilder outerBuilder= QueryBuilders.boolQuery();
        for (List<SearchParameterBase> condition : connectedWithOr) {
        	BoolQueryBuilder builder = connectWithAnd(condition);
        	outerBuilder.should(builder);
	    }
        // Used as a post filter, so the total hits reflect this combined condition.
        bld.setPostFilter(outerBuilder);

        LOGGER.debug("ES Request: " + bld.toString());
        SearchResponse resp = bld.execute().actionGet(client.getSettings().getReadTimeoutMs());
        return extractToResultList(resp);
    }

    private BoolQueryBuilder connectWithAnd(List<SearchParameterBase> andConditions) {
    	BoolQueryBuilder orItemBuilder = QueryBuilders.boolQuery();
        // The active-only filter is decided per OR branch, so one branch can include inactive
        // processes with "all" while others do not.
        final boolean addActiveFlag = addActiveFilter(andConditions);
        if (addActiveFlag) {
        	orItemBuilder.must(QueryBuilders.termQuery("isActive", true));
        }
        
        for (final SearchParameterBase param : andConditions) {
            final QueryBuilder filterBuilder = WFSElasticSearchFilterBuilder.getFilterBuilder(param);
            if (filterBuilder != null) {
            	orItemBuilder.must(filterBuilder);
            }
        }
        return orItemBuilder;
    }

	@Override
	public List<Long> bulkUpdateStatusArchived(List<Long> woIds) {
		// An empty list sends no request and reports no failures.
		if(woIds.isEmpty()){
			return Collections.emptyList();
		}
		if ( LOGGER.isDebugEnabled() ) {
			LOGGER.debug("update status woIds:" + woIds.toString());
		}
		Stopwatch stopwatch=Stopwatch.createStarted();
		ActionFuture<BulkResponse> bulkResponse = WFSEsArchivedRequestBuilder.bulkArchiveRequest(woIds,
				client.getTransportClient().prepareBulk());
		// Waits for the bulk reply without a timeout.
		BulkResponse response = bulkResponse.actionGet();
		LOGGER.debug("Bulk Update to Archive: " + Watch.cost(stopwatch));
		if(!response.hasFailures()){
			return Collections.emptyList();
		}
		// Failed ids are the input minus those whose items succeeded; for example [1,2,3] with
		// item 2 failing gives [2].
		List<Long> faildWoIds = Lists.newArrayList(woIds);
		// An item whose id cannot be parsed is left out of the success list and therefore reported
		// as failed.
		faildWoIds.removeAll(getArchiveSuceess(response));
		if ( LOGGER.isDebugEnabled() ) {
			LOGGER.debug("Archived fail work orders: "+faildWoIds.toString());
		}
		return faildWoIds;
	}

	@Override
	public WFSearchProgressStatusResult searchProgressStatusById(List<Long> woIds) {
		if(woIds.isEmpty()){
			return new WFSearchProgressStatusResult();
		}
		if ( LOGGER.isDebugEnabled() ) {
			LOGGER.debug("search woIds:" + woIds.toString());
		}
		Stopwatch stopwatch=Stopwatch.createStarted();
		SearchRequestBuilder builder = client.getTransportClient().prepareSearch("wfs");
		// The helper fills in the query for the given ids; the search waits up to the read
		// timeout.
		WFSEsArchivedRequestBuilder.searchStatusByIdBuilder(woIds,builder);
		SearchResponse resp = builder.execute().actionGet(client.getSettings().getReadTimeoutMs());
		LOGGER.debug("Search status cost: " + Watch.cost(stopwatch));
		return extractToArchiveStatusResult(resp);
	}

	@Override
	public Map<Long, Long> searchChildWoByParent(List<Long> woParentIds) {
		if(woParentIds.isEmpty()){
			return Collections.emptyMap();
		}
		if ( LOGGER.isDebugEnabled() ) {
			LOGGER.debug("woIds:" + woParentIds.toString());
		}
		Stopwatch stopwatch=Stopwatch.createStarted();
		SearchRequestBuilder builder = client.getTransportClient().prepareSearch("wfs");
		WFSEsArchivedRequestBuilder.searchChildWoIdsBuilder(woParentIds,builder);
		SearchResponse resp = builder.execute().actionGet(client.getSettings().getReadTimeoutMs());
		LOGGER.debug("Search child map<id,parentID> cost: "+Watch.cost(stopwatch));
		return extractToMapWoIds(resp);
	}

	private List<Long> getArchiveSuceess(BulkResponse response){
		List<Long> suceesIDs = Lists.newArrayList();
		for(BulkItemResponse resp : response){
			if(resp.isFailed())
				continue;
			try {
				// Document ids are parsed back to numbers; a parse error is logged and the id
				// skipped.
				suceesIDs.add( new Long(resp.getId()));
			}catch (Exception e){
				LOGGER.error("process ["+resp.getId()+"] error:"+e);
			}
		}
		return suceesIDs;
	}

	private WFSearchProgressStatusResult extractToArchiveStatusResult(SearchResponse resp){
		final WFSearchProgressStatusResult statusResult = new WFSearchProgressStatusResult();
		final SearchHits hits = resp.getHits();
		for (SearchHit hit : hits.getHits()) {
			// Enum.valueOf throws for a status name that is not a ProcessStatus constant, and
			// Long.valueOf throws for an id that is not a number.
			statusResult.setResult(Long.valueOf(hit.getId()),ProcessStatus.valueOf(esProcessHelper.getStringField(hit,"status")));
		}
		return statusResult;
	}

	private Map<Long,Long> extractToMapWoIds(SearchResponse resp) {
		final SearchHits hits = resp.getHits();
		Map<Long,Long> woIdsMap = Maps.newHashMap();
		for (SearchHit hit : hits.getHits()) {
			// Maps each child document's id to its parentProcessId field value.
			Long parentProcessId = esProcessHelper.getLongField(hit,"parentProcessId");
			woIdsMap.put(Long.valueOf(hit.getId()),parentProcessId);
		}
		return woIdsMap;
	}
}
