/*
 * Runs create, read, update and delete against one resource under system id "27", copying its type
 * and groups from the first existing "27" resource and finding it by connection string. Every
 * later test depends on createResource and runs in priority order. Changes to the ONLINE resource
 * must leave the stored values intact, while changes made after setResourceOffline must be saved.
 * deleteOfflineResource runs last and removes the resource.
 */
package com.sysavio.workflow.resource.test;

import com.sysavio.workflow.resourcemanager.ActionException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.test.SequentialTestBase;
import com.sysavio.workflow.test.util.TestUtil;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Perform CRUD operations for a resource 
 *
 */
public class ResourceCRUD extends SequentialTestBase {

    ResourceManagement resourceManager;
    String resourceName = "ResourceCRUD";
    String connectionString = "http://localhost:135792468";
    int concurrency = 1;
    boolean ignoreTimeout = false;
    ResourceState adminState = ResourceState.ONLINE;
    
    @BeforeClass
    public void setup() throws Exception {

        resourceManager = TestUtil.getResourceManagement();

        // Matches names by substring, which also catches "ResourceCRUD1" and "ResourceCRUD2" left
        // over from earlier runs.
        for (Resource leftoverResource : resourceManager.getResourcesBySystemId("27")) {
            if (leftoverResource.getName().contains(resourceName)) {
                resourceManager.setResourceOffline(leftoverResource.getId());
                resourceManager.deleteResource(leftoverResource.getId());
            }
        }
        
    }
    
    @Test(priority = 1)
    public void createResource() throws Exception {
        
        Resource resource = setNewResourceParameters();
        
        resourceManager.createResource(resource);
        
        resource = refreshResource();
        // The resource was created with administration state ONLINE, so its operational state is
        // expected to be ONLINE straight away.
        assertEquals(resource.getOperationalState(), ResourceState.ONLINE);
        
    }
    
    @Test(dependsOnMethods = "createResource", priority = 2)
    public void readResource() {

        // Rebuilds the expected values from the constants rather than reading them back. Because
        // this runs at priority 2, before any rename, the name must still be "ResourceCRUD".
        Resource resource = setNewResourceParameters();

        assertResourceMatchesStoredResource(resource);

    }

    @Test(dependsOnMethods = "createResource", priority = 3)
    public void modifyOnlineResource() throws Exception {

        Resource originalResource = refreshResource();

        // The baseline comes from a separate fetch made before the rename is applied to this copy.
        Resource changedResource = refreshResource();
        changedResource.setName(resourceName + "1");
        
        // Passes whether or not the update throws. An ActionException must carry "AE-102", and in
        // every case the stored resource must still match the baseline.
        try{
            resourceManager.updateResource(changedResource);
        }catch(ActionException e){
            assertTrue(e.getErrorCode().equals("AE-102"));
        }
        
        assertResourceMatchesStoredResource(originalResource);
        
    }
    
    @Test(dependsOnMethods = "createResource", priority = 4)
    public void modifyOfflineResource() throws Exception {
        
        Resource resource = refreshResource();
        resourceManager.setResourceOffline(resource.getId());
        
        // Renames to "ResourceCRUD2". setup's substring match removes this name if a run stops
        // before the delete.
        resource.setName(resourceName + "2");
        resourceManager.updateResource(resource);

        assertResourceMatchesStoredResource(resource);
        
        // Brought back online so that deleteOnlineResource sees an ONLINE resource.
        resourceManager.setResourceOnline(resource.getId());
        
    }
    
    @Test(dependsOnMethods = "createResource", priority = 5)
    public void deleteOnlineResource() throws Exception {
        
        Resource resource = refreshResource();

        try{
            resourceManager.deleteResource(resource.getId());
        }catch(ActionException e){
            assertTrue(e.getErrorCode().equals("AE-102"));
        }
        
        resource = refreshResource();
        // The failed delete must leave the resource findable by its connection string.
        assertNotNull(resource);
        
    }
    
    @Test(dependsOnMethods = "createResource", priority = 6)
    public void deleteOfflineResource() throws Exception {
        
        Resource resource = refreshResource();
        resourceManager.setResourceOffline(resource.getId());
        resourceManager.deleteResource(resource.getId());

        resource = refreshResource();
        // After deletion the lookup must return null.
        assertNull(resource);
        
    }
    
    private Resource refreshResource() {
        
        return resourceManager.getResourceByConnectionString(connectionString);
        
    }
    
    private Resource setNewResourceParameters() {
        
        Resource exampleResource = resourceManager.getResourcesBySystemId("27").get(0);
        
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
    
    /**
     * Compares only name, connection string, concurrency, ignore-timeout and administration state.
     * Type, groups and heartbeat fields are not checked.
     */
    private void assertResourceMatchesStoredResource(Resource resource) {
        
        Resource readResource = refreshResource();
        
        assertEquals(readResource.getName(), resource.getName());
        assertEquals(readResource.getConnectionString(), resource.getConnectionString());
        assertEquals(readResource.getMaxConcurrentUsers(), resource.getMaxConcurrentUsers());
        assertEquals(readResource.getIgnoreTimeout(), resource.getIgnoreTimeout());
        assertEquals(readResource.getAdministrationState(), resource.getAdministrationState());       
        
    }
    
}
