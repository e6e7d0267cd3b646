package com.sysavio.workflow.unit.test;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.rest.services.internal.ResourceGroupsResource;
import com.sysavio.workflow.rest.services.test.RESTUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * The runner and PrepareForTest are needed to stub the static ServiceRegistry.getDefault.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(ServiceRegistry.class)
public class ResourceGroupsUnitTest {

    private static final String BASE_API_PATH = "/resourceGroups";
    private static final String NAME_API_PATH = BASE_API_PATH + "/name";
    /**
     * Stubs parse this id with Long.valueOf, and the URIs embed the same string, so the path and
     * the stubbed argument always match.
     */
    private static String RESOURCE_GROUP_ID = "1";
    private static String INVALID_DETAIL = "?detail=Dummy";
    /**
     * Negative start and count values are expected to be refused with 400.
     */
    private static String INVALID_START = "?start=-1";
    private static String INVALID_COUNT = "?count=-1";
    private static final String RESOURCE_GROUP_NAME = "testResourceGroup";

    private static RESTMockUtil restUtil;
    private static ResourceManagement resourceManagement;
    private static ServiceRegistry registry;

    /**
     * Creates instance of the class and sets the resource to
     * ResourceGroupsResource.
     */
    public ResourceGroupsUnitTest() {
        restUtil = new RESTMockUtil(ResourceGroupsResource.class);
    }

    /**
     * Mock required services.
     *
     * @throws Exception
     */
    @Before
    public void setup() throws Exception {
        registry = Mockito.mock(ServiceRegistry.class);
        resourceManagement = PowerMockito.mock(ResourceManagement.class);
        PowerMockito.mockStatic(ServiceRegistry.class);
        Mockito.when(ServiceRegistry.getDefault()).thenReturn(registry);
        // Only ResourceManagement is registered; other lookups on this registry mock return null.
        Mockito.when(registry.lookup(ResourceManagement.class)).thenReturn(resourceManagement);
    }

    /**
     * If version header is not sent in the request parameters.
     *
     */
    @Test
    public void getResourcesWhenNoVersionHeaderIsSent() throws Exception {
        // No stubs are set, so the 412 must be returned before ResourceManagement is consulted.
        final String uri = BASE_API_PATH + "/" + RESOURCE_GROUP_ID + "/resources";
        Assert.assertEquals(412,
                restUtil.executeGet(uri, new HashMap<String, String>()).getStatus());
    }

    /**
     * If invalid API version header received.
     */
    @Test
    public void getResourcesInvalidVersionHeader() throws Exception {
        final String uri = BASE_API_PATH + "/" + RESOURCE_GROUP_ID + "/resources";
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-API-Version", "2");
        Assert.assertEquals(412, restUtil.executeGet(uri, headers).getStatus());
    }

    /**
     * If invalid detail parameter is sent to the request.
     */
    @Test
    public void getResourcesInvalidDetail() throws Exception {
        // Default headers are sent, so the 400 comes only from the unknown detail value.
        final String uri = BASE_API_PATH + "/" + RESOURCE_GROUP_ID + "/resources" + INVALID_DETAIL;
        Assert.assertEquals(400, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
    }

    /**
     * If invalid start parameter is sent to the request.
     */
    @Test
    public void getResourcesInvalidStartParameter() throws Exception {
        final String uri = BASE_API_PATH + "/" + RESOURCE_GROUP_ID + "/resources" + INVALID_START;
        Assert.assertEquals(400, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
    }

    /**
     * If invalid count parameter is sent to the request.
     */
    @Test
    public void getResourcesInvalidCountParameter() throws Exception {
        final String uri = BASE_API_PATH + "/" + RESOURCE_GROUP_ID + "/resources" + INVALID_COUNT;
        Assert.assertEquals(400, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
    }

    /**
     * The test for a request for a resources for non-existing group id.
     */
    @Test
    public void getResourcesForNonExistingGroupId() throws Exception {
        // A FinderException from getResourceGroup must map to 404, while a RuntimeException from
        // the same call maps to 500.
        Mockito.when(resourceManagement.getResourceGroup(Long.valueOf(RESOURCE_GROUP_ID)))
                .thenThrow(new FinderException());
        final String uri = BASE_API_PATH + "/" + RESOURCE_GROUP_ID + "/resources";
        Assert.assertEquals(404, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
    }

    /**
     * The test for a request for resource for a particular group id which throws
     * exception while retrieving resource.
     */
    @Test
    public void getResourcesByGroupIdThrowsException() throws Exception {
        // Only getResourcesByGroup throws here; the expected 500 comes from that failure.
        Mockito.when(resourceManagement.getResourcesByGroup(Long.valueOf(RESOURCE_GROUP_ID)))
                .thenThrow(new RuntimeException());
        final String uri = BASE_API_PATH + "/" + RESOURCE_GROUP_ID + "/resources";
        Assert.assertEquals(500, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
    }

    /**
     * The test for a request for a resources for group name when version header
     * is not present.
     */
    @Test
    public void getResourcesByGroupNameWhenNoVersionHeaderIsSent() throws Exception {
        // Group names use the "/name/{name}" form of the path, separate from the numeric id form.
        final String uri = NAME_API_PATH + "/" + RESOURCE_GROUP_NAME + "/resources";
        Assert.assertEquals(412,
                restUtil.executeGet(uri, new HashMap<String, String>()).getStatus());
    }

    /**
     * The test for a request for a resources for group name when version header
     * is invalid.
     */
    @Test
    public void getResourcesByGroupNameInvalidVersionHeader() throws Exception {
        final String uri = NAME_API_PATH + "/" + RESOURCE_GROUP_NAME + "/resources";
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-API-Version", "2");
        Assert.assertEquals(412,
                restUtil.executeGet(uri, headers).getStatus());
    }

    /**
     * The test for a request for a resources for group name when detail
     * parameter is invalid.
     */
    @Test
    public void getResourcesByGroupNameInvalidDetail() throws Exception {
        // Default headers are sent, so the 400 comes only from the detail parameter.
        final String uri = NAME_API_PATH + "/" + RESOURCE_GROUP_NAME + "/resources" + INVALID_DETAIL;
        Assert.assertEquals(400, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
    }

    /**
     * The test for a request for a resources for group name when start parameter
     * is invalid.
     */
    @Test
    public void getResourcesByGroupNameInvalidStartParameter() throws Exception {
        final String uri = NAME_API_PATH + "/" + RESOURCE_GROUP_NAME + "/resources" + INVALID_START;
        Assert.assertEquals(400, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
    }

    /**
     * The test for a request for a resources for group name when count parameter
     * is invalid.
     */
    @Test
    public void getResourcesByGroupNameInvalidCountParameter() throws Exception {
        final String uri = NAME_API_PATH + "/" + RESOURCE_GROUP_NAME + "/resources" + INVALID_COUNT;
        Assert.assertEquals(400, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
    }

    /**
     * The test for a request for a resources for group name which throws
     * exception while retrieving resources.
     */
    @Test
    public void getResourcesByGroupNameThrowsException() throws Exception {
        // The stub matches only the exact name, so the path segment must equal RESOURCE_GROUP_NAME
        // for the exception to fire.
        Mockito.when(resourceManagement.getResourcesByGroupName(RESOURCE_GROUP_NAME))
            .thenThrow(new RuntimeException());
        final String uri = NAME_API_PATH + "/" + RESOURCE_GROUP_NAME + "/resources";
        Assert.assertEquals(500, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
    }

    /**
     * The test for a request for a resource group resource which throws an
     * exception while retrieving resource group.
     */
    @Test
    public void getResourceGroupThrowsException() throws Exception {
        // The same lookup that gives 404 on FinderException must give 500 on any other runtime
        // failure.
        Mockito.when(resourceManagement.getResourceGroup(Long.valueOf(RESOURCE_GROUP_ID)))
                .thenThrow(new RuntimeException());
        final String uri = BASE_API_PATH + "/" + RESOURCE_GROUP_ID;
        Assert.assertEquals(500, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
    }

    /**
     * The test for a request for a resource groups resource which throws an
     * exception while retrieving resources.
     */
    @Test
    public void getResourceGroupsThrowsException() throws Exception {
        // The bare base path lists the visible groups; a failure there must surface as 500.
        Mockito.when(resourceManagement.getVisibleResourceGroups()).thenThrow(new RuntimeException());
        final String uri = BASE_API_PATH;
        Assert.assertEquals(500, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
    }
}
