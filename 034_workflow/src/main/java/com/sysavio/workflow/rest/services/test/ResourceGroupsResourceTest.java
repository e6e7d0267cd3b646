/*
 * Tests single resource-group lookups by id through mocked GET requests against
 * ResourceGroupsResource. A class-level setup picks the first group of the resource type with
 * system id "04", and the two version-header tests append its id to the path and expect 412. The
 * lookup of id 0 expects 404. A private helper checks a single-group response map field by field
 * against that group, including its real queue size and the full-detail fields.
 */
package com.sysavio.workflow.rest.services.test;

import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.rest.services.internal.ResourceGroupsResource;
import com.sysavio.workflow.test.util.ResourceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

@Test(groups = "normal")
public class ResourceGroupsResourceTest extends RESTServiceMockTestBase{
    /**
     * The trailing slash lets tests and the href check append a group id directly.
     */
    private static final String BASE_API_PATH = "/resourceGroups/";
    private static ResourceGroup resourceGroup;

    public ResourceGroupsResourceTest() {
        super(ResourceGroupsResource.class);
    }
    
    @BeforeClass
    public void getResourceGroup() {
        // Uses the first group the type "04" lookup returns; later tests rely on this field being
        // set.
        resourceGroup = (ResourceGroup) ResourceUtils.getResourceGroupsByResourceTypeSystemId("04").iterator().next();
    }
    
    @Test
    public void testWhenNoVersionHeaderIsSent() throws Exception {
        String uri = BASE_API_PATH + resourceGroup.getId() ;
        MockHttpResponse response = execute(uri, new HashMap<String, String>(), MockRequestType.GET);
        assertEquals(response.getStatus(), 412);
    }

    @Test
    public void testInvalidVersionHeader() throws Exception {
        String uri = BASE_API_PATH + resourceGroup.getId();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-API-Version", "2");
        MockHttpResponse response = execute(uri, headers, MockRequestType.GET);
        assertEquals(response.getStatus(), 412);
    }

    @Test
    public void testResourceGroupNotFound() throws Exception {
        // Id 0 is expected not to match any group, so the lookup must answer 404.
        String uri = BASE_API_PATH + 0;
        MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
        assertEquals(response.getStatus(), 404);
    }

    private void verifyResponseParameters(Map<String, Object> responseMap, String path) throws JsonParseException, JsonMappingException,
            IOException, ResourceManagementException {
        assertEquals(responseMap.get("id").toString(), String.valueOf(resourceGroup.getId()));
        assertEquals(responseMap.get("name").toString(), resourceGroup.getName());
        assertEquals(responseMap.get("href"), "http://localhost:8081" + BASE_API_PATH + resourceGroup.getId());
        // Unlike the list test, queueSize is compared with the actual size of the group's queue.
        assertEquals(responseMap.get("queueSize").toString(), String.valueOf(resourceGroup.getQueue().size()));

        assertEquals(responseMap.get("isInternallyAcquired").toString(), String.valueOf(resourceGroup
                .isInternallyAcquired()));
        assertEquals(responseMap.get("isVisible").toString(), String.valueOf(resourceGroup.isVisible()));
        assertEquals(responseMap.get("resourceTypeName").toString(), resourceGroup.getResourceType().getName());
    }
}
