/*
 * Exercises the single-resource GET endpoints, by id and by name, through a mocked dispatcher
 * built around ResourcesResource. Each test creates one prefixed resource and issues a GET with
 * the default headers, expecting status 200. It then reads the resourceGroups array from the raw
 * body and the whole body as a map, and compares them field by field with a freshly reloaded copy
 * of the resource. After the run, resources of system id 27 carrying the prefix are removed.
 */
package com.sysavio.workflow.rest.services.test;

import com.sysavio.workflow.resourcemanager.DataOperationException;
import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.rest.services.internal.ResourcesResource;
import com.sysavio.workflow.test.util.ResourceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.testng.annotations.AfterTest;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.fail;

@Test(groups = "sequential")
public class ResourcesResourceTest extends RESTServiceMockTestBase {
    private static final String BASE_API_PATH = "/resources/";
    private static final String NAME_API_PATH = "/resources/name/";
    /**
     * Shared by every created name and by the cleanup call, so changing it here changes which
     * resources cleanup targets.
     */
    private static final String PREFIX = "ResourcesREST_";
    private static final String RESOURCE_TYPE_SYSTEM_ID = "27";
    private static final String ResourceGroupFieldName = "resourceGroups";
    /**
     * Appended to the unique name and used as both the connection and heartbeat connection string,
     * so verifyResponseParameters can compare connectionString exactly.
     */
    private static final String CONNECTION_STRING_BASE = "http://localhost:8080/";
    private static final long HEARTBEAT_FREQUENCY = 10;
    private static final boolean IGNORE_TIMEOUT = false;

    public ResourcesResourceTest() {
        super(ResourcesResource.class);
    }

    /**
     * Runs once after the test tag rather than after each method, so all resources made by both
     * tests are still present until then.
     */
    @AfterTest
    public void cleanupResources() throws ResourceManagementException {
        ResourceUtils.deleteResourcesWithPrefix(RESOURCE_TYPE_SYSTEM_ID, PREFIX);
    }

    @Test
    public void testResourceNameGet() throws Exception {
        // Each test creates its own resource, so neither relies on the other having run first.
        Resource resource = initializeResource();
        // The name path is the literal prefix plus the generated name, e.g.
        // "/resources/name/ResourcesREST_<millis>"; the name contains only letters, digits and
        // underscores, so it is appended without encoding.
        String uri = NAME_API_PATH + resource.getName();
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 200);
        // The resource groups are pulled straight from the response text and passed separately,
        // because verifyResponseParameters matches them against the groups of the reloaded
        // resource.
        List<Map<String, Object>> variablesListMap = RESTUtil.getComplexFieldValues(response.getContentAsString(), ResourceGroupFieldName);
        verifyResponseParameters(RESTUtil.deserialize(response), variablesListMap, resource, uri);
    }

    @Test
    public void testResourceIdGet() throws Exception {
        Resource resource = initializeResource();
        // BASE_API_PATH already ends in a slash, so an id of 42 yields "/resources/42".
        String uri = BASE_API_PATH + resource.getId();
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 200);
        List<Map<String, Object>> variablesListMap = RESTUtil.getComplexFieldValues(response.getContentAsString(), ResourceGroupFieldName);
        verifyResponseParameters(RESTUtil.deserialize(response), variablesListMap, resource, uri);
    }

    /**
     * Initialize The Fake Resource for Testing
     *
     * @return Fake Resource has been initialized with system id 27
     * @throws DataOperationException
     * @throws ValidationException
     */
    private Resource initializeResource() throws DataOperationException, ValidationException {
        // The name is the prefix plus the current time in milliseconds, which keeps it under the
        // prefix that cleanup deletes by.
        String uniqueName = PREFIX + System.currentTimeMillis();
        String connectionString = CONNECTION_STRING_BASE + uniqueName;
        // The builder starts from the system-id defaults and then overrides name, both connection
        // strings, a heartbeat frequency of 10 and ignoreTimeout false; the Resource returned by
        // createResource supplies the id used in the URI.
        Resource resource = ResourceUtils.createResource(ResourceUtils
                .getResourceBuilderFromSystemId(RESOURCE_TYPE_SYSTEM_ID, PREFIX)
                .name(uniqueName).connectionString(connectionString).heartbeatConnectionString(connectionString).heartbeatFrequency(HEARTBEAT_FREQUENCY)
                .ignoreTimeout(IGNORE_TIMEOUT));
        return resource;
    }

    /**
     * Verify the Response Parameters under the full info
     *
     * @param responseMap                : the resource response map for verification
     * @param resourceGroupsFromResponse: list of the resource group has been verified with this resource
     * @param resource                   : the expected resource from resource ReDB to verify with the response
     * @param path                       : the uri/resource path has visited
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     * @throws ResourceManagementException
     */
    private void verifyResponseParameters(Map<String, Object> responseMap,
                                          List<Map<String, Object>> resourceGroupsFromResponse, Resource resource, String path) throws JsonParseException, JsonMappingException,
            IOException, ResourceManagementException {
        // Reloads by id so states, user-facing fields and groups are compared with what is stored
        // now rather than with the object returned at creation.
        resource = ResourceUtils.getResource(resource.getId());
        assertEquals(responseMap.get("id").toString(), String.valueOf(resource.getId()));
        assertEquals(responseMap.get("name").toString(), resource.getName());
        // The expected href is absolute and fixed to localhost:8081 and "/resources/", whichever
        // path, id or name, was requested.
        assertEquals(responseMap.get("href"), "http://localhost:8081" + "/resources/" + resource.getId());
        // The expected user count comes from a separate lookup by id, not from a field on the
        // reloaded resource.
        assertEquals(responseMap.get("userCount").toString(), String.valueOf(ResourceUtils.getResourceUserCount(resource.getId())));
        assertEquals(responseMap.get("adminState").toString(), resource.getAdministrationState().toString());
        assertEquals(responseMap.get("operationalState").toString(), resource.getOperationalState().toString());
        assertEquals(responseMap.get("resourceTypeName").toString(), resource.getResourceType().getName());
        assertEquals(responseMap.get("connectionString").toString(), resource.getConnectionString());
        // The response key "maxConcurrentUsage" is paired with getMaxConcurrentUsers, and the next
        // key is spelled "ignoreTimeOut" with a capital O.
        assertEquals(responseMap.get("maxConcurrentUsage").toString(), String.valueOf(resource.getMaxConcurrentUsers()));
        assertEquals(responseMap.get("ignoreTimeOut").toString(), String.valueOf(resource.getIgnoreTimeout()));
        verifyResourceGroups(resourceGroupsFromResponse, buildExpectedResourceGroups(resource.getResourceGroups(), path));
    }

    /**
     * build the expected resource group list
     *
     * @param resourceGroups: the expected resource group from resourceGroup ReDB
     * @param resourcePath:   the uri/resource path has visited
     * @return the expected resource group entries
     */
    private List<Map<String, String>> buildExpectedResourceGroups(Set<ResourceGroup> resourceGroups, String resourcePath) {
        List<Map<String, String>> stringsList = new ArrayList<>();
        // Every value is stored as a String, so verifyResourceGroups compares it with the toString
        // of the matching response value.
        for (ResourceGroup group : resourceGroups) {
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
     * Verify if the response resource group list equals with expected resource group list
     *
     * @param responseGroups: the resource response from get operation
     * @param expectedGroups: the expected resource list from resource reDB
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    private void verifyResourceGroups(List<Map<String, Object>> responseGroups, List<Map<String, String>> expectedGroups) throws JsonParseException, JsonMappingException, IOException {
        // Only expected groups are checked: extra groups in the response are not flagged, and an
        // empty expected set passes without any assertion.
        for (Map<String, String> expected : expectedGroups) {
            boolean foundMatch = false;

            for (Map<String, Object> response : responseGroups) {
                // The response id is converted with toString because the deserialized JSON value
                // may be a number while the expected id is a String.
                if (expected.get("id").equals(response.get("id").toString())) {
                    foundMatch = true;

                    assertEquals(expected.get("name"), response.get("name").toString());
                    assertEquals(expected.get("href"), response.get("href").toString());
                    assertEquals(expected.get("queueSize"), response.get("queueSize").toString());

                }
            }

            // Fails with the id of the first expected group that had no response entry with the
            // same id.
            if (!foundMatch) {
                fail("The Response was missing a resourceGroup entry for resource group id: " + expected.get("id"));
            }
        }
    }

}
