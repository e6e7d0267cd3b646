/*
 * Tests the resource-group listing endpoint through mocked REST calls, comparing its JSON paging
 * links and group entries with the lists the resource-management layer returns. A class-level
 * setup reads the visible and all groups and sorts both by case-insensitive name, so that they can
 * be matched index by index against the response. It then calls setResourcesOffline for the AS
 * type, adds two prefixed resources to the "Assert" group and records that group's id; cleanup
 * deletes those resources and calls setResourcesOnline. Each list test builds a URI, runs a GET,
 * checks the status and passes the deserialized map to verifyResponse. Other tests expect 400 for
 * bad paging or detail values and 412 for a missing or unsupported version header.
 */
package com.sysavio.workflow.rest.services.test;

import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.rest.services.internal.ResourceGroupsResource;
import com.sysavio.workflow.test.util.ResourceBuilder;
import com.sysavio.workflow.test.util.ResourceUtils;
import com.sysavio.workflow.test.util.TestUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;

public class ResourceGroupsGetListTest extends RESTServiceMockTestBase {
    private static final String BASE_API_PATH = "/resourceGroups";
    private static final String RESOURCEGROUP_FIELD_NAME = "resourceGroups";

    private final static String PARAM_DISPLAY_ALL = "?display=all";
    private final static String PARAM_DETAIL_FULL = "?detail=full";
    
    /**
     * Id of the "Assert" group, filled in by setup; if no group of that name is found it stays at
     * the static default of 0.
     */
    private static long resourceGroupId;
    
    private final static String RESOURCE_GROUP_NAME = "Assert";
    private final static String RESOURCE_TYPE_NAME = "Assert";
    private final static String RESOURCE_TYPE_SYSTEM_ID = "AS";  // Assert resource type
    private final static String RESOURCE_NAME_PREFIX = "ResourceGroup_";
    private final static int MAX_CONCURRENT_USERS = 5;
    private final static boolean IGNORE_TIMEOUT = false;

    /**
     * Expected lists shared by every test, read once in setup and sorted there, since
     * verifyResourceGroupsList compares them position by position with the response.
     */
    private static List<ResourceGroup> visibleResourceGroups;
    private static List<ResourceGroup> allResourceGroups;
    
    private List<Resource> resources = new ArrayList<Resource>();
    
    public ResourceGroupsGetListTest() {
        super(ResourceGroupsResource.class);
    }
    
    @BeforeClass
    public void setup() throws ResourceManagementException, ValidationException {
    
        // Both lists are read before the two test resources are created.
        visibleResourceGroups = TestUtil.getResourceManagement().getVisibleResourceGroups();
        allResourceGroups = TestUtil.getResourceManagement().getAllResourceGroups();
        // Must run before any list test: verifyResourceGroupsList pairs expected element i with
        // response element i, so both lists need the same name order as the response.
        sortedResourceGroups();
        
        ResourceUtils.setResourcesOffline(RESOURCE_TYPE_SYSTEM_ID);
        
        // Builds two resources with the shared name prefix and the fixed concurrency and timeout
        // settings, all in the "Assert" group; the prefix is what cleanup and
        // getResourcesByResourceGroupId use to find them again.
        for (int i = 0; i < 2; i++)
        {
            ResourceBuilder builder = ResourceUtils.getResourceBuilderFromSystemId(RESOURCE_TYPE_SYSTEM_ID, RESOURCE_NAME_PREFIX)
            .usesHTTPConnectionString().maxConcurrentUsers(MAX_CONCURRENT_USERS).
            ignoreTimeout(IGNORE_TIMEOUT).resourceGroup(RESOURCE_GROUP_NAME);
            Resource tempResource = ResourceUtils.createResource(builder);
            resources.add(tempResource);
        }
        
        // Searches the groups of the AS resource type for the one named "Assert" and returns from
        // setup at the first match.
        Iterator<ResourceGroup> it = ResourceUtils.getResourceGroupsByResourceTypeSystemId(RESOURCE_TYPE_SYSTEM_ID).iterator();
        
        while(it.hasNext())
        {
            ResourceGroup group = it.next();
            if (group.getName().equals(RESOURCE_GROUP_NAME))
            {
                resourceGroupId = group.getId();
                return;
            }
        }
   
    }
    
    @AfterClass
    public void cleanup() throws ResourceManagementException
    {
        // Removes every AS resource whose name has the test prefix, then calls setResourcesOnline
        // to match the setResourcesOffline call in setup.
        ResourceUtils.deleteResourcesWithPrefix(RESOURCE_TYPE_SYSTEM_ID, RESOURCE_NAME_PREFIX);
        ResourceUtils.setResourcesOnline(RESOURCE_TYPE_SYSTEM_ID);

    }
    
    public void testVisibleResourceGroups() throws Exception {
        String uri = BASE_API_PATH;
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 200);
        Map<String, Object> responseMap = RESTUtil.deserialize(response);
        // With no query parameters the expected defaults are start 0 and count 10, checked against
        // the visible list.
        verifyResponse(responseMap, visibleResourceGroups, 0, 10, false, uri, true);
    }

    public void testVisibleResourceGroupsFull() throws Exception {
        String uri = BASE_API_PATH + PARAM_DETAIL_FULL;
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 200);
        Map<String, Object> responseMap = RESTUtil.deserialize(response);
        // detail=full makes verifyResponseParametersFull also check the internal-acquisition,
        // visibility and type-name fields.
        verifyResponse(responseMap, visibleResourceGroups, 0, 10, true, uri, true);
    }

    public void testAllResourceGroups() throws Exception {
        String uri = BASE_API_PATH + PARAM_DISPLAY_ALL;
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 200);
        Map<String, Object> responseMap = RESTUtil.deserialize(response);
        // display=all switches the expected total and entries to allResourceGroups.
        verifyResponse(responseMap, allResourceGroups, 0, 10, false, uri, false);
    }

    public void testResourceGroupGetAllWithStartAndCountParam() throws Exception {
        // Requests a page of three starting at index 1, so the expected entries are
        // allResourceGroups indices 1 to 3.
        String uri = BASE_API_PATH + PARAM_DISPLAY_ALL + "&count=" + 3 + "&start=1";
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 200);
        Map<String, Object> responseMap = RESTUtil.deserialize(response);
        verifyResponse(responseMap, allResourceGroups, 1, 3, false, uri, false);
    }

    public void testResourceGroupGetAllWithInvalidStartParam() throws Exception {
        String uri = BASE_API_PATH + PARAM_DISPLAY_ALL + "&start=-1";
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 400);
    }

    public void testResourceGroupGetAllWithInvalidCountParam() throws Exception {
        // A negative count is expected to be rejected with 400 even without display=all.
        String uri = BASE_API_PATH + "?count=-1";
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 400);
    }

    public void testResourceGroupGetAllWithInvalidDetailParam() throws Exception {
        // The current time in milliseconds gives a numeric detail value that is neither absent nor
        // "full"; the endpoint must answer 400.
        String uri = BASE_API_PATH + "?detail=" + System.currentTimeMillis();
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 400);
    }
    
    public void testWhenNoVersionHeaderIsSent() throws Exception {
        String uri = BASE_API_PATH;
        // An empty header map sends no X-API-Version header at all, which must give 412.
        MockHttpResponse response = execute(uri, new HashMap<String, String>(), MockRequestType.GET);
        assertEquals(response.getStatus(), 412);
    }

    public void testInvalidVersionHeader() throws Exception {
        String uri = BASE_API_PATH;
        Map<String, String> headers = new HashMap<String, String>();
        // A version header is sent but with the value "2", which must also give 412.
        headers.put("X-API-Version", "2");
        MockHttpResponse response = execute(uri, headers, MockRequestType.GET);
        assertEquals(response.getStatus(), 412);
    }
    
    public void getResourcesByResourceGroupId() throws URISyntaxException, JsonParseException, JsonMappingException, IOException
    {
        
        // Lists the resources of the group found in setup, with full detail, so connection and
        // usage fields are present.
        String uri = BASE_API_PATH + "/" + resourceGroupId + "/resources?detail=full";
        
        Map<String, Object> responseMap = getResponseMap(uri);
        
        // The response is expected to report a total of three resources, with the default start 0
        // and count 10.
        assertEquals(responseMap.get("total").toString(), "3");
        assertEquals(responseMap.get("start").toString() , "0");
        assertEquals(responseMap.get("count").toString() , "10");
    
        
        List<Map<String, Object>> resourceList = (List<Map<String, Object>>) responseMap.get("resources");
        
        Iterator<Map<String,Object>> it = resourceList.iterator();
        
        while(it.hasNext())
        {
            Map<String, Object> resource = it.next();
            // Only entries whose name contains the test prefix are checked field by field; any
            // other resource in the group is skipped.
            if (resource.get("name").toString().contains(RESOURCE_NAME_PREFIX))
            {
                assertTrue(resource.get("resourceTypeName").toString().contains(RESOURCE_TYPE_NAME));
                assertTrue(resource.get("connectionString").toString().contains(RESOURCE_NAME_PREFIX));
                // maxConcurrentUsage and ignoreTimeOut are compared as strings with the values
                // passed to the builder in setup.
                assertEquals(resource.get("maxConcurrentUsage").toString(), String.valueOf(MAX_CONCURRENT_USERS));
                assertEquals(resource.get("ignoreTimeOut").toString(), String.valueOf(IGNORE_TIMEOUT));
                assertTrue(resource.get("resourceGroups").toString().contains(RESOURCE_GROUP_NAME));

            }
        }
      
    }
    
    public void getResourcesByResourceGroupName() throws URISyntaxException, JsonParseException, JsonMappingException, IOException
    {
        
        // Looks the same group up by its name instead of its id and checks only the total.
        String uri = BASE_API_PATH + "/name/" + RESOURCE_GROUP_NAME + "/resources?detail=full";
        
        Map<String, Object> responseMap = getResponseMap(uri);
        
        assertEquals(responseMap.get("total").toString(), "3");

    
    }
    
    /**
     * Runs the paging checks first, then the element checks; both use the same start and count the
     * request was built with.
     */
    private void verifyResponse(Map<String, Object> responseMap, List<ResourceGroup> expected, int start, int count,
            boolean isFull, String uri, boolean isVisible) throws JsonParseException, JsonMappingException,
            IOException, ResourceManagementException {
        verifyPagingParametersInResponse(responseMap, start, count, uri, isVisible);
        verifyResourceGroupsList(responseMap, expected, start, count, isFull);
    }

    private void verifyPagingParametersInResponse(Map<String, Object> responseMap, int start, int count, String uri,
            boolean isVisible) throws JsonParseException, JsonMappingException, IOException {
        // The total is parsed from its string form, so it passes whether the JSON number comes
        // back as an Integer or a Long.
        int total = Integer.valueOf(responseMap.get("total").toString());
        if (isVisible) {
            assertEquals(total, visibleResourceGroups.size());

        } else {
            assertEquals(total, allResourceGroups.size());
        }

        assertEquals(responseMap.get("start"), Integer.valueOf(start));
        assertEquals(responseMap.get("count"), Integer.valueOf(count));

        // A next link is expected only when items remain past this page; for example, with a total
        // of 5, start 1 and count 3, 5 > 4, so next must point at start 4.
        if (total > start + count) {
            assertEquals(responseMap.get("next"), "http://localhost:8081"
                    + RESTUtil.getExpectedUrl(uri, start, (start + count)));
        } else {
            assertFalse(responseMap.containsKey("next"));
        }

        // Only pages after the first carry prev and first links.
        if (start > 0) {
            // The prev start is clamped at 0: with start 1 and count 3, 1 - 3 = -2, so prev points
            // at start 0 rather than -2.
            if ((start - count) < 0) {
                assertEquals(responseMap.get("prev"), "http://localhost:8081"
                        + RESTUtil.getExpectedUrl(uri, start, 0));
            } else {
                assertEquals(responseMap.get("prev"), "http://localhost:8081"
                        + RESTUtil.getExpectedUrl(uri, start, (start - count)));
            }
            assertEquals(responseMap.get("first"), "http://localhost:8081" + RESTUtil.getExpectedUrl(uri, start, 0));
        } else {
            assertFalse(responseMap.containsKey("prev"));
            assertFalse(responseMap.containsKey("first"));
        }
    }

    /**
     * Compares the response's resourceGroups array with the slice of the expected list that the
     * page should contain.
     */
    private void verifyResourceGroupsList(Map<String, Object> responseMap, List<ResourceGroup> expected, int start,
            int count, boolean isFull) {
        List<Map<String, Object>> actual = (List<Map<String, Object>>) responseMap.get(RESOURCEGROUP_FIELD_NAME);
        // Caps the slice end at the list size; for example 12 groups, start 1 and count 3 give end
        // 4 and expected indices 1 to 3, while start 0 and count 10 give end 10.
        int endIndex = Math.min(expected.size(), start + count);
        List<ResourceGroup> resourceGroups;
        // When start is at or past the end, the expected page is empty; this also keeps subList
        // from being called with a start beyond the list.
        if (start < endIndex) {
            resourceGroups = expected.subList(start, endIndex);
        } else {
            resourceGroups = Collections.emptyList();
        }

        // The sizes must match before the loop, otherwise actual.get(i) could run past the
        // response array.
        assertEquals(resourceGroups.size(), actual.size());
        int i = 0;
        for (ResourceGroup resourceGroup : resourceGroups) {
            verifyResponseParametersFull(actual.get(i), resourceGroup, isFull);
            i++;
        }
    }

    /**
     * Checks the fields every list entry carries: id and name match the group, and href is the
     * base path plus the id on the mock host.
     */
    private void verifyListParameters(Map<String, Object> actual, ResourceGroup expected) {
        assertEquals(actual.get("id").toString(), String.valueOf(expected.getId()));

        assertEquals(actual.get("name").toString(), expected.getName());

        assertEquals(actual.get("href"), "http://localhost:8081" + BASE_API_PATH + "/"
                + expected.getId());
        // Only the type of queueSize is checked here, not its value.
        assertTrue(actual.get("queueSize") instanceof Integer);
    }

    /**
     * Always applies the list checks and adds the full-detail fields only when isFull is set.
     */
    private void verifyResponseParametersFull(Map<String, Object> actual, ResourceGroup expected, boolean isFull) {
        verifyListParameters(actual, expected);
        if (isFull) {
            assertEquals(actual.get("isInternallyAcquired").toString(),
                    String.valueOf(expected.isInternallyAcquired()));
            assertEquals(actual.get("isVisible").toString(), String.valueOf(expected.isVisible()));
            assertEquals(actual.get("resourceTypeName").toString(), expected.getResourceType().getName());
        }
    }

    private void sortedResourceGroups() {
        Collections.sort(visibleResourceGroups, defaultComparator());
        Collections.sort(allResourceGroups, defaultComparator());
    }

    /**
     * Orders groups by lower-cased name, so "alpha" sorts before "Beta"; names equal apart from
     * case compare as equal and keep their original order, since Collections.sort is stable.
     */
    private Comparator<ResourceGroup> defaultComparator() {
        return new Comparator<ResourceGroup>() {
            @Override
            public int compare(ResourceGroup t1, ResourceGroup t2) {
                return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
            }
        };
    }
}
