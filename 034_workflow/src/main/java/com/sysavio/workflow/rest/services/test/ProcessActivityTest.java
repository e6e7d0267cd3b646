/*
 * Starts workflow processes from templates, waits until each reaches BUSY, sleeps while a
 * background activity step catches up, then reads /activity through getResourcesList and checks
 * the returned rows. The tests run in the sequential group because they change shared server
 * state, such as the queue UI visibility of the Human resource group. Filters by provider id use
 * random UUIDs so only processes from the same test match. Resource names and groups come from the
 * resource management test utilities.
 */
package com.sysavio.workflow.rest.services.test;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.resourcemanager.DataOperationException;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.rest.services.internal.ActivityResource;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.ResourceUtils;
import com.sysavio.workflow.test.util.TestUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

@Test(groups = { "sequential" })
public class ProcessActivityTest extends RESTServiceMockTestBase {
    
    // Appended to baseUrl; filters are added as a raw providerId query string.
    private static final String BASE_API_PATH = "/activity";
    // System id of the resource type whose groups are looked up and toggled.
    private static final String HUMAN_RESOURCE_SYSTEM_ID = "04";
    // Name of the list inside the response that getResourcesList reads.
    private static final String ACTIVITY = "activity";
    
    // Page size the activity list is expected to return when no count is sent.
    private static final int DEFAULT_COUNT = 10;
    
    private static final String TEMPLATE_NAME = "loop-manual-task-template";
    private static final String CURRENT_NODE = "Manual Task In Loop";
    private static final String PROVIDERID_TEMPLATE = "UserTaskTemplate";

    private static final String PROVIDER_ID = "providerId";
    private static final String TIMEOUT_TEMPLATE = "basic-timeout-template";
    private static final String MISSING_PROVIDER_ID = "nevermind";

    public ProcessActivityTest()
    {
        super(ActivityResource.class);
    }

    @Test
    public void testActivityForProcessesUsingResource() throws Exception
    {
        // The Human group must be visible first; the invisible-group test shows hidden groups
        // produce no rows.
        setResourceGroupsVisiblity(HUMAN_RESOURCE_SYSTEM_ID, true);
        // Names of resources in the Human group, used below to check each row's resource value.
        List<String> resourcesNameBySystemId = getResourceNamesByResourceTypeSystemId(HUMAN_RESOURCE_SYSTEM_ID);
             
        // more than the page can handle
        createBusyProcesses(DEFAULT_COUNT + 1);
        
        // need to wait for resource activity thread to come around
        TimeUnit.SECONDS.sleep(15);
        
        // No count parameter is sent, so eleven busy processes must come back as one page of ten.
        List<Map<String, Object>> activityList = getResourcesList(baseUrl + BASE_API_PATH, ACTIVITY);
        assertEquals(activityList.size(), DEFAULT_COUNT);

        // Start dates are parsed to milliseconds and must be non-increasing, newest first.
        assertTrue(isOrderedDescending(getStartDates(activityList)));
        
        for (int i = 0; i < activityList.size(); i++)
        {
            // Only the prefix is compared; the message shows the actual template value when it
            // fails.
            assertTrue(activityList.get(i).get("template").toString().startsWith(TEMPLATE_NAME), "actual value is " + activityList.get(i).get("template"));
            assertEquals(activityList.get(i).get("status"), ProcessStatus.BUSY.name());
            assertEquals(activityList.get(i).get("adminstatus"), ProcessStatus.RUNNING.name());
            assertEquals(activityList.get(i).get("priority"), ProcessPriority.P10.name());
            assertEquals(activityList.get(i).get("current"), CURRENT_NODE);
            assertTrue(resourcesNameBySystemId.contains(activityList.get(i).get("resource")));
            assertTrue(activityList.get(i).containsKey("resourceId"));
            assertTrue(activityList.get(i).containsKey("progress"));
        }
    }
    
    @Test
    public void testActivityForProcessesAssociatedWithInvisibleGroup() throws Exception
    {
        // Hiding the Human group should remove its busy processes from the activity list entirely.
        setResourceGroupsVisiblity(HUMAN_RESOURCE_SYSTEM_ID, false);
        createBusyProcesses(2);
        
        // need to wait for resource activity thread to come around
        TimeUnit.SECONDS.sleep(30);
        
        List<Map<String, Object>> activityList = getResourcesList(baseUrl + BASE_API_PATH, ACTIVITY);
        assertTrue(activityList.isEmpty());
    }

    @Test
    public void testActivityForProcessesNotUsingResources() throws Exception
    {
        // A process from the timeout template uses no resource, so filtering by its provider id
        // must return nothing.
        String uuid = createActiveProcesesNotUsingResource();
        List<Map<String, Object>> activityList = getResourcesList(baseUrl + BASE_API_PATH + "?providerId=" + uuid, ACTIVITY);
        assertTrue(activityList.isEmpty());
    }
    
    @Test
    public void testFilterByProviderId() throws Exception
    {
        // A fresh UUID so the filter below can match only the process started in this test.
        String uuid = UUID.randomUUID().toString();        

        // one busy process
        createBusyProcesses(1);
        
        WorkflowProcess process = run(PROVIDERID_TEMPLATE, Collections.singletonMap(PROVIDER_ID, uuid));
        // Waits up to 60 seconds, 60 * 1000 milliseconds, for the process to become BUSY.
        ProcessUtils.sleepUntilStatus(process.getId(), 60 * 1000L, ProcessStatus.BUSY);
        
        TimeUnit.SECONDS.sleep(30);
        
        List<Map<String, Object>> activityList = getResourcesList(baseUrl + BASE_API_PATH + "?providerId=" + uuid, ACTIVITY);
        assertEquals(activityList.size(), 1);
        assertEquals(activityList.get(0).get(PROVIDER_ID), uuid);
        assertTrue(activityList.get(0).get("template").toString().startsWith(PROVIDERID_TEMPLATE));
        
        // An unknown provider id must give an empty list, not an error.
        List<Map<String, Object>> missingProviderActivityList = getResourcesList(baseUrl + BASE_API_PATH + "?providerId=" + MISSING_PROVIDER_ID, ACTIVITY);
        assertTrue(missingProviderActivityList.isEmpty());
    }
    
    private void createBusyProcesses(int count) throws Exception
    {
        // Each process is waited on before the next starts, so all count processes are BUSY on
        // return.
        for (int i = 0; i < count; i++)
        {
            Map<String, Object> params = new HashMap<String, Object>();
            // value does not matter
            params.put("manualVariableList", new ArrayList<String>(Lists.newArrayList("1","2","3","4")));
            WorkflowProcess process = run(TEMPLATE_NAME, params);
            ProcessUtils.sleepUntilStatus(process.getId(), 60 * 1000L, ProcessStatus.BUSY);
        }
    }
    
    private String createActiveProcesesNotUsingResource() throws Exception
    {
        String uuid = UUID.randomUUID().toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("timeout", "60000");
        // This provider id is what the caller filters the activity list by.
        params.put(PROVIDER_ID, uuid);
        
        WorkflowProcess process = run(TIMEOUT_TEMPLATE, params);
        ProcessUtils.sleepUntilStatus(process.getId(), 60 * 1000L, ProcessStatus.BUSY);
        
        return uuid;
    }
    
    private void setResourceGroupsVisiblity(String systemId, boolean isVisible) throws FinderException, DataOperationException
    {
        // Only groups named Human are changed; other groups of the same resource type keep their
        // visibility.
        List<ResourceGroup> groups = getResourceGroups(HUMAN_RESOURCE_SYSTEM_ID);
        for (ResourceGroup group : groups)
        {
            // only set human resource visibility
            if ("Human".equals(group.getName()))
            {
                TestUtil.getResourceManagement().setResourceGroupQueueUIVisibility(group.getId(), isVisible);
            }
        }
        
    }
    
    private boolean isOrderedDescending(ArrayList<Long> arrayList)
    {
        // Equal neighbours pass: [30, 20, 20] is ordered descending, [20, 30] is not.
        return Ordering.natural().reverse().isOrdered(arrayList);
    }
    
    private ArrayList<Long> getStartDates(List<Map<String, Object>> resources) throws Exception
    {
        // Lists.transform is a lazy view; copying it into an ArrayList applies the mapper once per
        // row now.
        return new ArrayList<Long>(Lists.transform(resources, startDateMapper()));
    }
    
    private Function<Map<String,Object>, Long> startDateMapper() 
    {
      return new Function<Map<String,Object>, Long>() {
        public Long apply(Map<String, Object> map) {
            Long date = null;
            try {
                // Parses the row's start value as date and time into epoch milliseconds; on a
                // ParseException the trace is printed and null is returned.
                date = new SimpleDateFormat("yyy-MM-dd HH:mm:ss").parse(map.get("start").toString()).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }
      };
    }

    private List<ResourceGroup> getResourceGroups(String systemId)
    {
        // Returns the resource groups of the resource type with the given system id.
        return ResourceUtils.getResourceGroupsByResourceTypeSystemId(systemId);
    }

    private List<String> getResourceNamesByResourceTypeSystemId(String systemId)
    {
        List<String> resourcesName = new ArrayList<String>();
        List<ResourceGroup> groups = getResourceGroups(systemId);
        for (ResourceGroup group : groups)
        {
            if ("Human".equals(group.getName()))
            {
               List<Resource> resources = TestUtil.getResourceManagement().getResourcesByGroup(group.getId());
               for (Resource resource : resources)
               {
                   resourcesName.add(resource.getName());
               }
               // Returns after the first group named Human, so resources of any later group with
               // that name are not added.
               return resourcesName;
            }
        }
        // Immutable empty list when no Human group exists, so every resource check in the caller
        // fails.
        return Collections.emptyList();
    }
}
