package com.sysavio.workflow.rest.services.test;

import com.sysavio.workflow.resourcemanager.DataOperationException;
import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.rest.services.internal.ResourcesResource;
import com.sysavio.workflow.test.util.ResourceUtils;
import com.sysavio.workflow.test.util.TestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.fail;

/**
 * Tests in this class read live database totals and share resources named with PREFIX, so other
 * classes creating or deleting such resources can change the expected counts.
 */
@Test(groups = "sequential")
public class ResourcesGetListTest extends RESTServiceMockTestBase {
    private final static String BASE_API_PATH = "/resources";
    private final static String PREFIX = "ResourcesREST_";
    private final static String RESOURCE_TYPE_SYSTEM_ID = "27";
    private static final String RESOURCES_FIELD_NAME = "resources";
    private static final String RESOURCEGROUP_FIELD_NAME = "resourceGroups";
    private static final String PARAM_DETAILS_FULL = "?detail=full";
    private static final String PARAM_DETAILS_SUMMARY = "?detail=summary";

    private static final String CONNECTION_STRING_BASE = "http://localhost:8080/";
    private static final long HEARTBEAT_FREQUENCY = 10;
    private static final int LIST_SIZE = 2;
    private static final boolean IGNORE_TIMEOUT = false;
    private static int totalInDB = 0;
    private static int totalInDBWithSystemId = 0;
    private static List<Resource> expectedResources;
    private static int resourceCounter = 0;

    public ResourcesGetListTest() {
        super(ResourcesResource.class);
    }

    /**
     * The two resources are created once for the whole class, and every list test compares its
     * response against this same pair.
     */
    @BeforeClass
    public void setResources() throws DataOperationException, ValidationException {
        expectedResources = initializeResource();
    }

    @AfterTest
    public void cleanupResources() throws ResourceManagementException {
        ResourceUtils.deleteResourcesWithPrefix(RESOURCE_TYPE_SYSTEM_ID, PREFIX);
    }

    @Test
    public void testResourceListGet() throws Exception {
        // The detail argument selects how many field groups are checked: 0 for list fields only, 1
        // adds summary fields, 2 adds full fields.
        performGetResourceList(BASE_API_PATH, 0, 10, 0, false);
    }

    @Test
    public void testResourceListGetDetailFull() throws Exception {
        String url = BASE_API_PATH + PARAM_DETAILS_FULL;
        performGetResourceList(url, 0, 10, 2, false);
    }

    @Test
    public void testResourceListGetDetailSummary() throws Exception {
        String url = BASE_API_PATH + PARAM_DETAILS_SUMMARY;
        performGetResourceList(url, 0, 10, 1, false);
    }

    @Test
    public void testResourceListGetWithSystemID() throws Exception {
        String url = BASE_API_PATH + "?systemId=" + RESOURCE_TYPE_SYSTEM_ID;
        // withSysId makes the expected total come from the resources of system id 27 rather than
        // from all resources.
        performGetResourceList(url, 0, 10, 0, true);
    }

/* --------------------------------------------------------Test Paging Parameters-------------------------------------- */

    @Test
    public void testResourceGroupGetAllWithStartAndCountParam() throws Exception {
        int count = 2;
        int start = 0;
        String url = BASE_API_PATH + "?count=" + count + "&start=" + start;
        // With total above 2, start 0 and count 2, the response must carry a next link to start 2
        // and no prev or first links.
        performGetResourceList(url, start, count, 0, false);
    }

    @Test
    public void testResourceGroupGetAllWithInvalidStartParam() throws Exception {
        String uri = BASE_API_PATH + "?start=-1";
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 400);
    }

    @Test
    public void testResourceGroupGetAllWithInvalidCountParam() throws Exception {
        String uri = BASE_API_PATH + "?count=-1";
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 400);
    }

    @Test
    public void testResourceGroupGetAllWithInvalidDetailParam() throws Exception {
        // A millisecond timestamp is a detail value the service does not accept, so a 400 is
        // expected.
        String uri = BASE_API_PATH + "?detail=" + System.currentTimeMillis();
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 400);
    }

/* --------------------------------------------------------Test for Version Handler-------------------------------------- */

    @Test
    public void testWhenNoVersionHeaderIsSent() throws Exception {
        String uri = BASE_API_PATH;
        // An empty header map sends no X-API-Version, which must be refused with 412 before any
        // listing happens.
        MockHttpResponse response = execute(uri, new HashMap<String, String>(), MockRequestType.GET);
        assertEquals(response.getStatus(), 412);
    }

    @Test
    public void testInvalidVersionHeader() throws Exception {
        String uri = BASE_API_PATH;
        Map<String, String> headers = new HashMap<>();
        // Version "2" is a value the service must reject, also with 412.
        headers.put("X-API-Version", "2");
        MockHttpResponse response = execute(uri, headers, MockRequestType.GET);
        assertEquals(response.getStatus(), 412);
    }

    /**
     * This method will be called by all  Get_List_API_TEST method
     *
     * @param url:       the url send to API for GET Request
     * @param start:     the start page for get operation parameter
     * @param count:     the count per page for get operation parameter
     * @param detail:    the detail for GET Request operation parameter
     * @param withSysId: if need return the resource with the input system id
     * @throws Exception
     */
    private void performGetResourceList(String url, int start, int count, int detail, boolean withSysId) throws Exception {
        // Totals are read just before the request so they include resources created by other tests
        // up to this point.
        totalInDB = TestUtil.getResourceManagement().getAllResources().size();
        totalInDBWithSystemId = TestUtil.getResourceManagement().getResourcesBySystemId("27").size();

        MockHttpResponse response = execute(url, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 200);
        Map<String, Object> resourceMap = RESTUtil.deserialize(response);

        List<Map<String, Object>> resources = (List<Map<String, Object>>) resourceMap.get(RESOURCES_FIELD_NAME);
        List<Map<String, Object>> actualResources = new ArrayList<>();
        actualResources.add(resources.get(1));
        actualResources.add(resources.get(0));

        verifyResponse(resourceMap, expectedResources, start, count, detail, url, withSysId);
    }

    /**
     * Initialize Two Fake Resources for get operation
     *
     * @return list of Two Initialized Resource
     * @throws DataOperationException
     * @throws ValidationException
     */
    private List<Resource> initializeResource() throws DataOperationException, ValidationException {
        List<Resource> resources = new ArrayList<>();
        for (int i = 0; i < LIST_SIZE; i++) {
            resources.add(createResource());
        }
        return resources;
    }

    /**
     * Create One Single Fake Resource with default fake Resource -> using System Id 27
     * @return the Fake Resource has been created
     * @throws DataOperationException
     * @throws ValidationException
     */
    private Resource createResource() throws DataOperationException, ValidationException {
        String uniqueName = PREFIX + System.currentTimeMillis() + "_" + (resourceCounter++);
        String connectionString = CONNECTION_STRING_BASE + uniqueName;
        Resource resource = ResourceUtils.createResource(ResourceUtils
                .getResourceBuilderFromSystemId(RESOURCE_TYPE_SYSTEM_ID, PREFIX)
                .name(uniqueName).connectionString(connectionString).heartbeatConnectionString(connectionString).heartbeatFrequency(HEARTBEAT_FREQUENCY)
                .ignoreTimeout(IGNORE_TIMEOUT));
        return resource;
    }

    /**
     * Verify the Response from GET operation
     *
     * @param responseMap: the response map  from GET operation
     * @param expected:    the expected resource list for verification
     * @param start:       the start page for get operation parameter
     * @param count:       the count per page for get operation parameter
     * @param detail:      the detail for GET Request operation parameter
     * @param uri:         the uri send to API for GET operation
     * @param withSysId:   if need return the resource with the input system id
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     * @throws ResourceManagementException
     */
    private void verifyResponse(Map<String, Object> responseMap, final List<Resource> expected,
                                final int start, final int count, final int detail, final String uri, final boolean withSysId)
            throws JsonParseException, JsonMappingException, IOException, ResourceManagementException {
        verifyPagingParametersInResponse(responseMap, start, count, uri, withSysId);
        verifyResourcesList(responseMap, expected, start, count, detail);
    }

    /**
     * verify the paging parameters for the GET Response
     *
     * @param responseMap: the response map  from GET operation
     * @param start:       the start page for get operation parameter
     * @param count:       the count per page for get operation parameter
     * @param uri:         the uri send to API for GET operation
     * @param withSysId:   if need return the resource with the input system id
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    private void verifyPagingParametersInResponse(Map<String, Object> responseMap, int start, int count, String uri, boolean withSysId) throws JsonParseException, JsonMappingException,
            IOException {
        // The total is parsed from its string form, so the check works whether the JSON number was
        // read as Integer or Long.
        int total = Integer.valueOf(responseMap.get("total").toString());
        if (withSysId) {
            assertEquals(total, totalInDBWithSystemId);
        } else {
            assertEquals(total, totalInDB);
        }
        // assertEquals on Objects compares types too, so start and count must deserialize as
        // Integer to match.
        assertEquals(responseMap.get("start"), Integer.valueOf(start));
        assertEquals(responseMap.get("count"), Integer.valueOf(count));

        // A next link is expected only when items remain past this page. For example, total 5,
        // start 0 and count 2 gives 5 > 2, so next points to start 2.
        if (total > start + count) {
            // should have next
            assertEquals(
                    responseMap.get("next"),
                    "http://localhost:8081" + RESTUtil.getExpectedUrl(uri, start, start + count));
        } else {
            // should not have 'next'
            assertFalse(responseMap.containsKey("next"));
        }

        if (start > 0) {
            // should have prev and first
            if (start - count < 0) {
                assertEquals(
                        responseMap.get("prev"),
                        "http://localhost:8081" + RESTUtil.getExpectedUrl(uri, start, 0));
            } else {
                assertEquals(
                        responseMap.get("prev"),
                        "http://localhost:8081" + RESTUtil.getExpectedUrl(uri, start, start - count));
            }
            assertEquals(
                    responseMap.get("first"),
                    "http://localhost:8081" + RESTUtil.getExpectedUrl(uri, start, 0));
        } else {
            // should not have 'prev' and 'first'
            assertFalse(responseMap.containsKey("prev"));
            // On the first page, start 0, neither prev nor first may appear in the response.
            assertFalse(responseMap.containsKey("first"));
        }
    }

    /**
     * Verify the resource list response  from GET ALL Resource  operation
     *
     * @param responseMap: the response map  from GET operation
     * @param expected:    the expected resource list for verification
     * @param start:       the start page for get operation parameter
     * @param count:       the count per page for get operation parameter
     * @param detail:      the detail for GET Request operation parameter
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     * @throws ResourceManagementException
     */
    @SuppressWarnings("unchecked")
    private void verifyResourcesList(Map<String, Object> responseMap, final List<Resource> expected, int start,
                                     int count, int detail) throws JsonParseException, JsonMappingException, IOException, ResourceManagementException {
        List<Map<String, Object>> actual = (List<Map<String, Object>>) responseMap.get(RESOURCES_FIELD_NAME);

        // only the first two entries of the response are compared
        actual = actual.subList(0, 2);

        List<Resource> resources;

        // The expected page is cut from the two created resources. Start 0 with count 10 gives
        // endIndex min(2, 10) = 2, so both are expected. A start of 2 or more gives an empty list.
        int endIndex = Math.min(expected.size(), start + count);
        if (start < endIndex) {
            resources = expected.subList(start, endIndex);
        } else {
            resources = Collections.emptyList();
        }

        // Because actual was cut to exactly two entries, this passes only when the expected page
        // also holds two resources.
        assertEquals(resources.size(), actual.size());
        // The response lists the pair in reverse of creation order: expected[0] is compared with
        // actual[1], and expected[1] with actual[0].
        int i = 1;
        for (Resource resource : resources) {
            verifyResponseParametersFull(actual.get(i), resource, detail);
            i--;
        }
    }

    /**
     * Verify the resource response  from GET ALL Resource operation under  the List info -->  this method called by other verification methods
     *
     * @param actual:   the actual resource list from GET ALL Resource response
     * @param expected: the expected resource list from GET ALL Resource request
     */

    private void verifyListParameters(Map<String, Object> actual, Resource expected) {
        // Values are compared as strings because the JSON number type may differ from the type the
        // entity getter returns.
        assertEquals(actual.get("id").toString(), String.valueOf(expected.getId()));
        assertEquals(actual.get("name").toString(), expected.getName());
        assertEquals(actual.get("href"), "http://localhost:8081" + "/resources/" + String.valueOf(expected.getId()));
        assertEquals(actual.get("userCount").toString(), String.valueOf(expected.getUserCount()));
    }

    /**
     * Verify the resource response  from GET ALL Resource operation under  the Summary info --> this method will tried to be called by other verification methods
     *
     * @param actual:   the actual resource list from GET ALL Resource response
     * @param expected: the expected resource list from GET ALL Resource request
     */
    private void verifySummaryParameters(Map<String, Object> actual, Resource expected) {
        assertEquals(actual.get("adminState").toString(), expected.getAdministrationState().toString());
        assertEquals(actual.get("operationalState").toString(), expected.getOperationalState().toString());
    }

    /**
     * Verify the resource response  from GET ALL Resource operation under  the Full info -->  this method will tried to be called by other verification methods
     *
     * @param actual:   the actual resource list from GET ALL Resource response
     * @param expected: the expected resource list from GET ALL Resource request
     * @param detail:   the detail for GET Request operation parameter
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     * @throws ResourceManagementException
     */
    private void verifyResponseParametersFull(Map<String, Object> actual, Resource expected, int detail) throws JsonParseException, JsonMappingException,
            IOException, ResourceManagementException {
        verifyListParameters(actual, expected);
        // The detail levels are cumulative, so level 2 also runs the summary checks from level 1.
        if (detail >= 1) {
            verifySummaryParameters(actual, expected);
        }
        if (detail >= 2) {
            assertEquals(actual.get("resourceTypeName").toString(), expected.getResourceType().getName());
            assertEquals(actual.get("connectionString").toString(), expected.getConnectionString());
            assertEquals(actual.get("maxConcurrentUsage").toString(), String.valueOf(expected.getMaxConcurrentUsers()));
            assertEquals(actual.get("ignoreTimeOut").toString(), String.valueOf(expected.getIgnoreTimeout()));
            List<Map<String, Object>> resourceGroupsFromResponse = (List<Map<String, Object>>) actual.get(RESOURCEGROUP_FIELD_NAME);
            // The resource groups are matched by id, so their order in the response does not
            // matter.
            verifyResourceGroups(resourceGroupsFromResponse, buildExpectedResourceGroups(expected.getResourceGroups(), BASE_API_PATH));
        }

    }

    /**
     * build the expected resource list
     *
     * @param resourceGroups: the set of resource group
     * @param resourcePath:   the base resource path from which the resource group is being returned
     * @return the expected resourceGroup
     */
    private List<Map<String, String>> buildExpectedResourceGroups(Set<ResourceGroup> resourceGroups, String resourcePath) {
        List<Map<String, String>> stringsList = new ArrayList<>();
        for (ResourceGroup group : resourceGroups) {
            // Every expected value is stored as a string so it can be compared with toString() of
            // the deserialized response values.
            Map<String, String> strings = new HashMap<>();
            strings.put("id", String.valueOf(group.getId()));
            strings.put("name", group.getName());
            strings.put("href", "http://localhost:8081" + "/resourceGroups/" + group.getId());
            strings.put("queueSize", String.valueOf(group.getQueue().size()));
            stringsList.add(strings);
        }
        return stringsList;
    }

    /**
     * Verify the Resource Group Response in Each
     *
     * @param responseGroups: the actual resource group list from GET ALL Resource response
     * @param expectedGroups: the expected resource group list from GET ALL Resource list
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    private void verifyResourceGroups(List<Map<String, Object>> responseGroups, List<Map<String, String>> expectedGroups) throws JsonParseException, JsonMappingException, IOException {
        // For each expected group there must be a response entry with the same id whose name, href
        // and queueSize match. Extra groups in the response are not reported. If the expected set
        // is empty, nothing is checked.
        for (Map<String, String> expected : expectedGroups) {
            boolean foundMatch = false;

            for (Map<String, Object> response : responseGroups) {
                if (expected.get("id").equals(response.get("id").toString())) {
                    foundMatch = true;

                    assertEquals(expected.get("name"), response.get("name").toString());
                    assertEquals(expected.get("href"), response.get("href").toString());
                    assertEquals(expected.get("queueSize"), response.get("queueSize").toString());

                }
            }

            // The test fails on the first expected group id that has no matching entry in the
            // response.
            if (!foundMatch) {
                fail("The Response was missing a resourceGroup entry for resource group id: " + expected.get("id"));
            }
        }
    }

}
