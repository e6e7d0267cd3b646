/*
 * Recovers workflow processes left running when the engine stopped. It loads every process whose
 * status is ACTIVE, BRANCHED or QUEUED and groups child processes under their parent's id. It then
 * publishes one WORKFLOW_RECOVERY message per top-level process, carrying its root token and the
 * root token ids of its children. When the process manager's isDriverHalted property is true, the
 * suspend path runs instead and the failed-process step is skipped. Otherwise processes with
 * QUEUED tokens are sent after a ten-second sleep, and processes in ERROR status started within
 * the configured number of days are then put into the process cache. Services are fetched from
 * ServiceLookup and ServiceRegistry on each use, and instances hold no state.
 */
package com.sysavio.workflow.driver.internal;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.IMessageProducer;
import com.sysavio.workflow.message.producer.MessagePublishException;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * when workflow engine run into trouble, active process need be recovery.
 *
 */
public final class CrashRecovery implements Callable<Void>{

    private static final Logger LOGGER = Logger.getLogger(CrashRecovery.class);
    /**
     * Milliseconds that doRecover sleeps before sending messages for processes with QUEUED tokens;
     * 10000 ms is ten seconds.
     */
    private static final long RECOVER_DELAY = 10000L;
   
    /**
     * A failed search yields an empty list, so the run still logs zero processes and goes on to
     * the halted check or to the failed-process step.
     */
    @Override
    public Void call() throws Exception {
        List<WorkflowProcess> processes = search();
        LOGGER.info("Performing crash recovery for " + processes.size() + " process(es)");
        // The halted check is made after loading, so a halted driver still acts on the loaded
        // processes; the early return also skips caching failed processes.
        if (isHalted()) {
            suspend(processes);
            return null;
        }
        doRecover(processes);
        // Runs only after every recovery message, including the delayed queued ones, has been
        // sent.
        addFailedProcessIntoCache();
        return null;
    }

    /**
     * Root tokens whose requested status is neither PAUSED nor CANCELLED are paused and get no
     * message; only those already requested to pause or cancel, and only when top-level, are sent
     * a recovery message.
     */
    private void suspend(List<WorkflowProcess> processes) {
        Map<Long, List<Long>> childrenTokens =  populateChildrenTokens(processes);
        for(WorkflowProcess process: processes) {
            CustomToken token = process.getRootToken();
            if (token.getRequestedStatus() != ProcessStatus.PAUSED && token.getRequestedStatus() != ProcessStatus.CANCELLED) {
                ServiceLookup.findProcessManagerService().pause(token);
                continue;
            }
            // Child processes get no message of their own because their root token ids travel in
            // the parent's message.
            if (process.getSuperProcessToken() == null) {
                sendRecoveryMessage(token, childrenTokens.get(process.getId()));
                LOGGER.debug("Recover work order ID[" + process.getId() + "] " + process.getStatus());
            }
        }
    }
    
    /**
     * Sends recovery messages for the root tokens of all active top-level processes.
     *
     * 1. processes without QUEUED tokens are recovered first
     * 2. processes with QUEUED tokens are recovered after a delay
     * @throws InterruptedException 
     */
    protected void doRecover(Collection<WorkflowProcess> processes) throws InterruptedException {
        Map<Long, List<Long>> childrenTokens =  populateChildrenTokens(processes);  
        List<WorkflowProcess> queuedProcess = Lists.newArrayList();
        for (WorkflowProcess process :processes) {
            // A process with a super-process token was started from another process; its root
            // token id is already in its parent's list from populateChildrenTokens.
            boolean isChildProcess = process.getSuperProcessToken() != null;
            if (isChildProcess) {
                continue;
            }
            // Any top-level process holding a token in QUEUED status, whatever its own status, is
            // set aside for the second, delayed pass.
            if (process.hasTokens(ProcessStatus.QUEUED)) {
                queuedProcess.add(process);
                continue;
            }
            // childrenTokens.get returns null for a process with no children, so in that case the
            // message is built with a null sub-token list.
            sendRecoveryMessage(process.getRootToken(), childrenTokens.get(process.getId()));
            LOGGER.debug("Recover work order ID[" + process.getId() + "] " + process.getStatus());
        }

        if (!queuedProcess.isEmpty()) {   // delay recovery of queued processes
            // Blocks the calling thread for RECOVER_DELAY; an interrupt ends the wait with
            // InterruptedException, and no queued process is sent.
            Thread.sleep(RECOVER_DELAY);
            for (WorkflowProcess process : queuedProcess) {
                sendRecoveryMessage(process.getRootToken(), childrenTokens.get(process.getId()));
                LOGGER.debug("Recover queued work order ID[" + process.getId() + "] " + process.getStatus());
            }
        }
    }

    /**
     * Maps each parent process id to the root token ids of its direct child processes in the same
     * collection; for example, process 7 with children whose root tokens are 80 and 90 gives {7:
     * [80, 90]}. A parent outside the collection still gets an entry, and a top-level process
     * without children gets none.
     */
    private Map<Long, List<Long>> populateChildrenTokens(Collection<WorkflowProcess> processes) {
        Map<Long, List<Long>> childrenTokens = Maps.newConcurrentMap();
        for(WorkflowProcess process:processes) {
            if (process.getSuperProcessToken() != null) {
                long parentId = process.getSuperProcessToken().getProcessInstance().getId();
                if (!childrenTokens.containsKey(parentId)) {
                    childrenTokens.put(parentId, Lists.<Long>newArrayList());
                }
                childrenTokens.get(parentId).add(Long.valueOf(process.getRootToken().getId()));
            }
        }
        return childrenTokens;
    }
    
    /**
     * Processes in ERROR status started within the expiry window are added to the process cache
     * keyed by their id; a search failure gives an empty list, so nothing is added.
     */
    private void addFailedProcessIntoCache() {

        Stopwatch stopwatch = Stopwatch.createStarted();
        List<WorkflowProcess> failedProcesses =   findFailedProcesses();       
        
        LOGGER.info("Found "+ failedProcesses.size() + " failed process(es) for recovery in " + Watch.cost(stopwatch));      
       
        if (!failedProcesses.isEmpty()) {
            LOGGER.info("Adding "+ failedProcesses.size() + " failed process(es) to the cache ");
        }
        WorkflowProcessCache cache = ServiceLookup.findProcessCacheService();
        for (WorkflowProcess process : failedProcesses) {
            cache.add(Long.valueOf(process.getId()), process);
        }
    }
    
    /**
     * Builds the recovery message from the root token and the child ids and publishes it; a
     * MessagePublishException is logged and swallowed, so the caller's loop continues with the
     * next process.
     */
    public void  sendRecoveryMessage(CustomToken rootToken, List<Long> subTokens){
    	WorkflowMessage message =  WorkflowProcessConvertor.toRecoveryMessage(rootToken, subTokens);
    	try {
			IMessageProducer producer =  ServiceLookup.findMessageProducerService();
			producer.publish(ComponentType.WORKFLOW_RECOVERY, message);
		} catch (MessagePublishException e) {
			LOGGER.error("Failed to recover process:"+ rootToken, e);
		}
    }
 
    /**
     * Any exception from the search service is logged and turned into an empty list, so recovery
     * proceeds with nothing to do rather than failing the call.
     */
    private List<WorkflowProcess> search() {
        try {
            return getSearchService().findAllByStatus(ProcessStatus.ACTIVE,ProcessStatus.BRANCHED, ProcessStatus.QUEUED);
        } catch (Exception e) {
            LOGGER.error("Fail to load active process for recovery", e);
            return Collections.emptyList();
        }
    }  
    
    /**
     * Criteria for failed processes: operationalStatus in ERROR, a date range on startTime built
     * from getExpiredDate, a record count of 1000, and descending order by id.
     */
    private SearchCriteria createSearchFailedCriteria() {       
        SearchCriteria criteria = new SearchCriteria();      
        criteria.setRecordsCount(1000);
       
        ListParameter parameter = new ListParameter("operationalStatus",
                SearchType.PROCESSSTATUS);
        parameter.addValues(new Object[] {ProcessStatus.ERROR});
        criteria.addParameter(parameter);

        criteria.addParameter(RangeParameter.createDate("startTime", getExpiredDate()));
        criteria.addParameter(new SortParameter("id", SortingOrder.DESCENDING));
        return criteria;
    } 
    
    private IProcessSearchService getSearchService() {
        return ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
    }
    
    private List<WorkflowProcess> findFailedProcesses() {
        try {
            SearchCriteria criteria = createSearchFailedCriteria();
            List<WorkflowProcess> result = getSearchService().search(criteria); 
            // An empty result is only logged; the cutoff shown comes from a second call to
            // getExpiredDate, so it can differ slightly from the one used in the search.
            if (result.isEmpty()) {
                LOGGER.info("Cannot find failed Processes to recovery after " + getExpiredDate());
            }
            return result;
             
        } catch (Exception e) {
            LOGGER.error("Fail to load failed process for recovery", e);
            return Collections.emptyList();
        }
    }

    /**
     * The cutoff is now minus time_interval days, taken from the process manager's properties,
     * with 2 passed to Configuration.toInteger alongside the raw value; at 2 days that is 2 ×
     * 86,400,000 = 172,800,000 ms before the current time.
     */
    private Date getExpiredDate() {
        int expiryDays = Configuration.toInteger(ServiceLookup.findProcessManagerService().getProperties().getProperty("time_interval"),2);
        // The long literal makes the day length a long before it is multiplied by the day count,
        // so the product does not overflow int.
        return new Date(System.currentTimeMillis()- 24*60*60*1000L*expiryDays);
    }
    
    /**
     * Boolean.parseBoolean is true only for the text true in any letter case; a missing property
     * gives false, so recovery runs normally.
     */
    private boolean isHalted() {
        return Boolean.parseBoolean(ServiceLookup.findProcessManagerService().getProperties().getProperty("isDriverHalted"));
    }
}
