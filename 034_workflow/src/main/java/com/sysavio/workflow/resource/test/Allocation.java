package com.sysavio.workflow.resource.test;

import com.google.common.collect.Lists;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.resourcemanager.DataOperationException;
import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.test.SequentialTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Verify that processes are properly queued and allocated to resources of a give type
 *
 */
public class Allocation extends SequentialTestBase {

    /**
     * Two minutes in milliseconds (120000), the longest afterMethod waits for each cancellation.
     */
    private static final long CANCEL_TIMEOUT = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);;
    private static final String TEMPLATE = "loop-manual-task-template";
    private static final String LIST_VARIABLE_NAME = "manualVariableList";
    private static final String UUID_PREFIX = "Allocation_";

    private static final String RESOURCE_TYPE_SYSTEM_ID = "04";

    /**
     * Three processes against one resource with a limit of 2 must split as 2 BUSY and 1 QUEUED,
     * and the resource counts 2 users.
     */
    @Test(priority = 1)
    public void concurrency() throws Exception {
        
        /*
         * Verify that processes queue when the concurrency limit of a resource is hit
         */
        
        // Allocate one resource with concurrency 2
        Resource resource = initializeResources(1, 2).get(0);

        // Start 3 processes, each with loop count of 1
        runMultiple(TEMPLATE, createParameters(), 3);

        // Let some time elapse for the queue to have time to operate
        Thread.sleep(7000);

        // Verify that only 2 are busy and 1 is queued. Resource should indicate 2 uses of resource.
        assertEquals(numberOfProcessesOfStatus(ProcessStatus.BUSY), 2);
        assertEquals(numberOfProcessesOfStatus(ProcessStatus.QUEUED), 1);
        assertEquals(ResourceUtils.getResourceUserCount(resource.getId()), 2);

    }
    
    /**
     * Two resources with a limit of 1 and three processes give 2 BUSY and 1 QUEUED. Once resource
     * 0 is offline, the queued process can only go to resource 1.
     */
    @Test(priority = 2)
    public void resourceFinishesBeforeGoingOffline() throws Exception {
        
        /*
         * Verify that a process properly releases and the next process begins when a resource goes offline before
         * the process on for the resource finishes.
         */
        
        // Allocate two resources with concurrency 1
        List<Resource> resources = initializeResources(2, 1);
        
        // Start 3 processes, each with a loop count of 1
        runMultiple(TEMPLATE, createParameters(), 3);
        
        // Again let some time elapse for the queue to operate
        Thread.sleep(5000);
        
        // 2 busy and 1 queued
        //      Resource 0 has 1 user 
        //      Resource 1 has 1 user
        assertEquals(numberOfProcessesOfStatus(ProcessStatus.BUSY), 2);
        assertEquals(numberOfProcessesOfStatus(ProcessStatus.QUEUED), 1);
        assertEquals(ResourceUtils.getResourceUserCount(resources.get(0).getId()), 1);
        assertEquals(ResourceUtils.getResourceUserCount(resources.get(1).getId()), 1);
        
        // Take a resource offline. Its user count still reflects the running process.
        ResourceUtils.setResourceOffline(resources.get(0).getId());
        
        // Going offline does not drop the user count while a process still holds the resource.
        assertEquals(ResourceUtils.getResourceUserCount(resources.get(0).getId()), 1);
        
        // All processes are in their wait state from the manual task. Perform the busy ones and wait for them to complete.
        performAndWaitForManualTasks();
        
        // Again verify sizes and counts, only process in queue should be busy on Resource 1.
        assertEquals(numberOfProcessesOfStatus(ProcessStatus.BUSY), 1);
        assertEquals(numberOfProcessesOfStatus(ProcessStatus.QUEUED), 0);
        // Resource 0 is released when its process completes and takes no new user, because it is
        // offline.
        assertEquals(ResourceUtils.getResourceUserCount(resources.get(0).getId()), 0);
        assertEquals(ResourceUtils.getResourceUserCount(resources.get(1).getId()), 1);
        
    }
    
    /**
     * Clears leftovers with this prefix so the counts in the tests see only resources created
     * here.
     */
    @BeforeClass
    public void setup() throws Exception {
        
        // Take offline and delete all existing resources to start a fresh test
        ResourceUtils.setResourcesOffline(RESOURCE_TYPE_SYSTEM_ID);
        ResourceUtils.deleteResourcesWithPrefix(RESOURCE_TYPE_SYSTEM_ID, UUID_PREFIX);
        
    }
    
    @Override
    @AfterMethod
    public void afterMethod() throws Exception {
                
        // Cancel any processes still in progress and wait for the cancellation to finish
        for(WorkflowProcess p : createdProcesses){
            // Reads the status from a fresh copy, because the entries in createdProcesses can be
            // stale.
            if (ProcessUtils.get(p.getId()).getRootToken().getStatus() != ProcessStatus.COMPLETED) {
                ProcessUtils.getProcessManager().cancel(p.getRootToken());
                // Waits for CANCELLED before the delete loop below runs.
                ProcessUtils.sleepUntilStatus(p.getId(), CANCEL_TIMEOUT, ProcessStatus.CANCELLED);
            }
        }
        
        // Delete all processes
        for(WorkflowProcess p : createdProcesses){
            ProcessUtils.getProcessManager().delete(p);
        }
        // Cleared so the next test starts with no processes from this one.
        createdProcesses.clear();
        
        // Take all resources of the type being tested offline and validate they went offline properly
        ResourceUtils.setResourcesOffline(RESOURCE_TYPE_SYSTEM_ID);
        // Gives the offline state time to settle before it is asserted.
        TimeUnit.SECONDS.sleep(2);
        
        // Validate that all resources went offline
        for (Resource resource : ResourceUtils.getResourcesWithPrefix(RESOURCE_TYPE_SYSTEM_ID, UUID_PREFIX)) {            
            assertEquals(resource.getOperationalState(), ResourceState.OFFLINE);
        }

        // Delete all resources starting with the prefix
        ResourceUtils.deleteResourcesWithPrefix(RESOURCE_TYPE_SYSTEM_ID, UUID_PREFIX);
        
    }
    
    /**
     * Brings the resource type back online, since setup and afterMethod leave it offline.
     */
    @AfterClass
    public void teardown() throws ResourceManagementException {
        ResourceUtils.setResourcesOnline(RESOURCE_TYPE_SYSTEM_ID);
    }
    
    /**
     * Each resource gets UUID_PREFIX, so the prefix cleanup in setup and afterMethod finds it.
     */
    private List<Resource> initializeResources(int numberOfResources, int concurrency) throws DataOperationException, ValidationException {
        
        List<Resource> resources = new ArrayList<Resource>();
        
        for(int i = 0; i < numberOfResources; i++){
            
            Resource resource = ResourceUtils.createResource(ResourceUtils.getResourceBuilderFromSystemId(RESOURCE_TYPE_SYSTEM_ID, UUID_PREFIX)
                                                                        .maxConcurrentUsers(concurrency));
            resources.add(resource);
            
        }
        
        return resources;
        
    }
    
    private Map<String, Object> createParameters() {
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        
        // A list with a single item in it to trigger one loop
        List<String> manualVariables = new ArrayList<String>(Lists.newArrayList("1"));
        
        params.put(LIST_VARIABLE_NAME, manualVariables);
        
        return params;
        
    }
    
    private void performAndWaitForManualTasks() throws Exception {
        
        // Get a list of all processes currently in BUSY state
        refreshProcesses();
        
        // Only BUSY processes have a manual task waiting. QUEUED ones are not collected.
        Set<WorkflowProcess> busyProcesses = new HashSet<WorkflowProcess>();
        for(WorkflowProcess process : createdProcesses){
            if(process.getRootToken().getStatus() == ProcessStatus.BUSY){
                busyProcesses.add(process);
            }
        }
        
        // Perform waiting manual tasks on the BUSY processes
        ProcessUtils.performManualTasks(busyProcesses);
        
        // Sleep until each of them are no longer busy and waiting on their manual tasks
        for(WorkflowProcess process : busyProcesses){
            // Up to 300000 ms (five minutes) per process.
            ProcessUtils.sleepUntilComplete(process, 300000L);
        }
        
    }
    
    /**
     * Replaces every entry with a copy fetched again by id. Entries that compare equal collapse in
     * the set.
     */
    private void refreshProcesses() {
    
        Set<WorkflowProcess> refresh = new HashSet<WorkflowProcess>();
        
        for(WorkflowProcess process : createdProcesses){
        
            refresh.add(ProcessUtils.get(process.getId()));
            
        }
        
        createdProcesses.clear();
        createdProcesses.addAll(refresh);
        
    }

}
