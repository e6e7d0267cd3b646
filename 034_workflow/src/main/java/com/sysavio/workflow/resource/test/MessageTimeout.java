/*
 * Creates a dedicated resource under system id "ut", copying its type and groups from the first
 * existing "ut" resource. It then runs a template whose process ends in ERROR and checks whether
 * the resource itself enters ERROR, depending on its ignore-timeout flag. Every lookup goes
 * through the connection string, and teardown deletes the resource and brings the "ut" resources
 * back online.
 */
package com.sysavio.workflow.resource.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.test.SequentialTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.ResourceUtils;
import com.sysavio.workflow.test.util.TestUtil;

import java.util.HashMap;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class MessageTimeout extends SequentialTestBase {
    
    ResourceManagement resourceManager;
    String resourceName = "MessageTimeout";
    String connectionString = "http://localhost:246813579";
    int concurrency = 1;
    boolean ignoreTimeout = false;
    ResourceState adminState = ResourceState.ONLINE;
    
    @BeforeClass
    public void setup() throws Exception {

        resourceManager = TestUtil.getResourceManagement();
        
        // Runs before the new resource is created, so only the pre-existing "ut" resources are
        // taken offline.
        ResourceUtils.setResourcesOffline("ut");

        for (Resource leftoverResource : resourceManager.getResourcesBySystemId("ut")) {
            // Matches by substring, so any leftover resource whose name includes "MessageTimeout"
            // is deleted.
            if (leftoverResource.getName().contains(resourceName)) {
                resourceManager.deleteResource(leftoverResource.getId());
            }
        }
        
        Resource resource = setNewResourceParameters();
        resourceManager.createResource(resource);
        
    }
    
    @AfterClass
    private void teardown() throws Exception {
        
        Resource resource = refreshResource();
        
        // Takes the resource offline before deleting it, as every delete in these tests does.
        resourceManager.setResourceOffline(resource.getId());
        resourceManager.deleteResource(resource.getId());
        
        ResourceUtils.setResourcesOnline("ut");
        
    }
    
    
    /**
     * Verifies that the resource goes into error when messages to the processor time out
     */
    @Test(enabled = false)
    public void errorOnTimeout() throws Exception {
        
        // Expects that a timed-out message puts the resource's operational state into ERROR when
        // timeouts are not ignored.
        setIgnoreTimeout(false);
        
        WorkflowProcess wp = run("exception-timeout-template", new HashMap<String,Object>());
        long id = wp.getId();
        // Waits up to 10000 ms for the process itself to reach ERROR before the resource is
        // inspected.
        ProcessUtils.sleepUntilStatus(id, 10000, ProcessStatus.ERROR);
        
        // Some time for uncertainty
        Thread.sleep(500);
        
        boolean resourceError = isResourceInError();
        assertTrue(resourceError);
    
    }
    
    @Test
    public void ignoreTimeoutCheckbox() throws Exception {
        
        // With the flag set, the same failing process must leave the resource outside ERROR. Any
        // other operational state passes.
        setIgnoreTimeout(true);

        WorkflowProcess wp = run("exception-timeout-template", new HashMap<String, Object>());
        long id = wp.getId();
        ProcessUtils.sleepUntilStatus(id, 10000, ProcessStatus.ERROR);

        // Some time for uncertainty
        Thread.sleep(1000);

        boolean resourceError = isResourceInError();
        assertFalse(resourceError);

    }
    
    
    /**
     * Applies the update while the resource is offline; ResourceCRUD shows that updates to an
     * online resource can be refused with AE-102. The 500 ms sleep gives the state change time to
     * settle before a process runs.
     */
    private void setIgnoreTimeout(boolean value) throws Exception{
        
        Resource resource = refreshResource();
        resource.setIgnoreTimeout(value);
        resourceManager.setResourceOffline(resource.getId());
        resourceManager.updateResource(resource);
        resourceManager.setResourceOnline(resource.getId());
        
        Thread.sleep(500);
        
    }
    
    private boolean isResourceInError() {
        
        Resource resource = refreshResource();
        return resource.getOperationalState() == ResourceState.ERROR;
        
    }
    
    private Resource setNewResourceParameters() {
        
        // Requires at least one existing "ut" resource, because get(0) throws on an empty list.
        Resource exampleResource = resourceManager.getResourcesBySystemId("ut").get(0);
        
        Resource resource = new Resource();
        resource.setResourceType(exampleResource.getResourceType());
        resource.setResourceGroups(exampleResource.getResourceGroups());
        resource.setName(resourceName);
        resource.setConnectionString(connectionString);
        resource.setHeartbeatConnectionString(null);
        resource.setHeartbeatFrequency(null);
        resource.setMaxConcurrentUsers(concurrency);
        resource.setIgnoreTimeout(ignoreTimeout);
        resource.setAdministrationState(adminState);
        return resource;
        
    }
    
    private Resource refreshResource() {
        
        // Looks the resource up by connection string rather than by name or id, so it is still
        // found after a delete and re-create.
        return resourceManager.getResourceByConnectionString(connectionString);
        
    }

    
}
