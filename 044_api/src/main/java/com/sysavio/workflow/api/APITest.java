/*
 * Tests for the workflow API clients: each test gets a typed client (processes, resource groups,
 * templates, resources, activities or tasks) from an API instance, sets filters through
 * client.query(), then calls execute() and checks the returned list response. The query is always
 * configured on the same client before execute() is called. Only processTotal runs by default;
 * every other test is marked enabled=false and expects a server holding specific data.
 */
package com.sysavio.workflow.api;

import com.sysavio.workflow.api.model.process.Activity;
import com.sysavio.workflow.api.model.process.ActivityListResponse;
import com.sysavio.workflow.api.model.process.Task;
import com.sysavio.workflow.api.model.process.TaskListResponse;
import com.sysavio.workflow.api.model.process.Template;
import com.sysavio.workflow.api.model.process.TemplateListResponse;
import com.sysavio.workflow.api.model.resource.Resource;
import com.sysavio.workflow.api.model.resource.ResourceGroup;
import com.sysavio.workflow.api.model.resource.ResourceGroupListResponse;
import com.sysavio.workflow.api.model.resource.ResourceListResponse;

import java.io.IOException;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Extending TestNG's Assert lets the tests call assertEquals, assertTrue and assertNotNull without
 * qualification.
 */
public class APITest extends Assert {
    @Test
    public void processTotal() throws IOException
    {
        // Unlike most tests here, no base URL is passed, so the API comes from the Builder's own
        // settings.
        Processes client = new API.Builder().build().processes();

        
        client.query().count(10);
        
        // The total is printed rather than asserted, so this test fails only if execute() or
        // getTotal() throws.
        long total = client.execute().getTotal();
        System.out.println("Total process count is " + total);
    }

    @Test(enabled=false)
    public void resourceGroupTotal() throws IOException
    {
        ResourceGroups client = new API("http://localhost:8081/workflow/").resourceGroups();

        ResourceGroupListResponse response = client.execute();
        
        // getTotal() returns a boxed number, so a missing total ends in a NullPointerException
        // from intValue() rather than an assertion failure.
        assertEquals(response.getTotal().intValue(),8);
    }
    
    @Test(enabled=false)
    public void resourceGroupById() throws IOException
    {
        ResourceGroups client = new API("http://localhost:8081/workflow/").resourceGroups();
        client.query().id("123");
        ResourceGroupListResponse response = client.execute();
        assertEquals(response.getTotal().intValue(),1);
        // get(0) depends on the total check above; if the items list were empty despite a total of
        // 1, this line would throw IndexOutOfBoundsException.
        ResourceGroup group = response.getItems().get(0);
        assertEquals(group.getName(),"Content Management");
        assertTrue(group.getVisible());
        
        
    }
    
    @Test(enabled=false)
    public void templatesByCategory() throws IOException
    {
        Templates client = new API.Builder().build().templates();

        
        client.query().category("Distribution");
        
        List<Template> response = client.execute().getItems();
        assertEquals(response.size(),2);
    }

    
    @Test(enabled=false)
    public void resourceByName() throws IOException
    {
        Resources client = new API("http://localhost:8081/workflow/").resources();

        
        client.query().name("Envivio 1");
        
        ResourceListResponse response = client.execute();
        assertEquals(response.getTotal().intValue(),1);
        Resource resource = response.getItems().get(0);
        assertEquals(resource.getResourceType(),"Envivio Adapter");
        
    }
    
    @Test(enabled=false)
    public void resourceBySystemIdInDetail() throws IOException
    {
        Resources client = new API("http://localhost:8081/workflow/").resources();

        
        // The query setters chain, so several filters can be set in one statement before
        // execute().
        client.query().systemId("ea").detail("full");
        
        ResourceListResponse response = client.execute();
        assertEquals(response.getTotal().intValue(),1);
        Resource resource = response.getItems().get(0);
        assertEquals(resource.getResourceType(),"Envivio Adapter");
        
        
    }
    
    @Test(enabled=false)
    public void allResources() throws IOException
    {
        Resources client = new API("http://localhost:8081/workflow/").resources();

        
        
        ResourceListResponse response = client.execute();
        assertEquals(response.getTotal().intValue(),6);
    }
    
    @Test(enabled=false)
    public void templatePage() throws IOException
    {
        Templates client = new API("http://localhost:8081/workflow/").templates();

        // Start 10 with count 10 asks for the second page of ten. The checks expect ten items, a
        // total of 65 and a non-null next-page token, which fits items remaining after position
        // 20.
        client.query().start(10).count(10);
        
        
        TemplateListResponse response = client.execute();
        assertEquals(response.getItems().size(), 10);
        assertEquals(response.getTotal().intValue(), 65);
        assertNotNull(response.getNextPageToken());
        
    }
    
    @Test(enabled=false)
    public void activity() throws IOException{
        
        Activities client = new API("https://localhost:8443/workflow/").activities();
        
        client.query().providerId("ABC.COM");
        
     ActivityListResponse response = client.execute();
     // The first item's id is read before the size is checked, so an empty list fails here with an
     // exception, not an assertion message.
     assertEquals(response.getItems().get(0).getId(), "822128");
     assertEquals(response.getItems().size(), 1);
        
        // Each listed getter must be non-null for every returned activity, not just the first.
        for (Activity activity : response.getItems()) {
            
            assertNotNull(activity.getId());
            assertNotNull(activity.getStatus());
            assertNotNull(activity.getAdminStatus());
            assertNotNull(activity.getPriority());
            assertNotNull(activity.getUsageStartDate());
            assertNotNull(activity.getCurrent());
            assertNotNull(activity.getResource());
            assertNotNull(activity.getResourceId());
            assertNotNull(activity.getTemplate());
            assertNotNull(activity.getProgress());
            assertNotNull(activity.getTitleId());
            assertNotNull(activity.getProviderId());
        }
        
        
        
    }
    

    @Test(enabled=false)
    public void task() throws IOException{
        
        Tasks client = new API("https://localhost:8443/workflow/").tasks();
        
        client.query().user("admin");
        
        TaskListResponse response = client.execute();
        
        // No count is asserted, so an empty item list passes without checking any field.
        for (Task task : response.getItems()) {
            
            assertNotNull(task.getId());
            assertNotNull(task.getName());
            assertNotNull(task.getStart());
            assertNotNull(task.getTaskId());
            assertNotNull(task.getTemplate());
            assertNotNull(task.getGroup());
            assertNotNull(task.getProviderId());
            assertNotNull(task.getTitleId());
        }
        
        
        
    }
    
    @Test(enabled=false)
    public void invalidCall() throws IOException
    {
        Templates client = new API("http://localhost:8081/workflow/").templates();

        client.query().id("fsgsdf");
        
        // No assertion follows. The test passes whether execute() succeeds or throws APIException;
        // on the exception it only prints the error message and status code. An IOException is not
        // caught and still fails the test.
        TemplateListResponse response = null;
        
        try {
            response = client.execute();
        } catch (APIException e) {
            System.out.println(e.getErrorMessage());
            System.out.println(e.getStatusCode());
        }
        
    }
}
