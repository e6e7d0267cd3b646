package com.sysavio.workflow.unit.test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.DataOperationException;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.rest.services.internal.ResourcesResource;
import com.sysavio.workflow.rest.services.test.RESTUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * Unit tests for the {@link ResourcesResource}.
 *
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ ServiceRegistry.class })
public class ResourcesResourceUnitTest {
	// Paths end in a slash, so an id or name appended directly forms the next path segment, e.g.
	// "/resources/" + 1 gives "/resources/1".
	private final static String BASE_API_PATH = "/resources/";
	private final static String NAME_API_PATH = "/resources/name/";
	private final static String CONNECTION_STRING_BASE = "testConnectionString";
	private final static String RESOURCE_NAME = "testResource";
	private final static long HEARTBEAT_FREQUENCY = 10;
	private final static boolean IGNORE_TIMEOUT = false;
	private final static String RESOURCE_TYPE = "testResourceType";
	private final static String RESOURCE_GROUP1_NAME = "group1";
	private final static String RESOURCE_GROUP2_NAME = "group2";
	private final static String RESOURCE_GROUP_FIELD_NAME ="resourceGroups";
	private final static int MAX_CONCURRENT_USERS = 3;
	private static ResourceManagement resourceManagement;
	private static ServiceRegistry registry;
	
	// This is static but reassigned by the constructor. JUnit 4 builds a new test instance for
	// every test method, so each test rebuilds it.
	private static RESTMockUtil restUtil;
	
	public ResourcesResourceUnitTest() {
		restUtil = new RESTMockUtil(ResourcesResource.class);
	}
	
	@Before
	public void setup() throws Exception {
		// Fresh mocks are made before every test, so stubs from one test never carry into the
		// next.
		registry = mock(ServiceRegistry.class);
		
		//The tested interface is mocked instead of any implementing classes.
		resourceManagement = PowerMockito.mock(ResourceManagement.class);

		// ServiceRegistry must be mocked statically before getDefault() is stubbed. Otherwise the
		// real static method would run inside when(). This needs the class listed in
		// @PrepareForTest.
		PowerMockito.mockStatic(ServiceRegistry.class);
		when(ServiceRegistry.getDefault()).thenReturn(registry);
		// Any code that asks the default registry for ResourceManagement receives this mock. An
		// unstubbed call on it returns null.
		when(registry.lookup(ResourceManagement.class)).thenReturn(resourceManagement);
	}
	
	/**
	 * Validate the response from the API call that gets a resource by name.
	 * In this test case the response from the API call is the JSON representation of the complete {@link Resource}. 
	 * @throws Exception
	 */
	@Test
	public void testResourceNameGet() throws Exception {
		Resource resource = initializeResource();		
		// The stub is keyed on RESOURCE_NAME, and the URI is built from resource.getName(), which
		// holds the same value. If the two ever differ, the mock returns null and the call answers
		// 404 instead.
		when(resourceManagement.getResourceByName(RESOURCE_NAME)).thenReturn(resource);

		String uri = NAME_API_PATH + resource.getName();
		Map<String, Object> responseMap = restUtil.getResponseMap(uri);


		Assert.assertEquals(RESOURCE_NAME, responseMap.get("name").toString());
		// initializeResource sets no states, so ONLINE and OFFLINE are the states a new Resource
		// is expected to carry.
		Assert.assertEquals(ResourceState.ONLINE.toString(), responseMap.get("adminState").toString());
		Assert.assertEquals(ResourceState.OFFLINE.toString(), responseMap.get("operationalState").toString());
		Assert.assertEquals(RESOURCE_TYPE, responseMap.get("resourceTypeName").toString());
		Assert.assertEquals(CONNECTION_STRING_BASE, responseMap.get("connectionString").toString());
		Assert.assertEquals(String.valueOf(MAX_CONCURRENT_USERS), responseMap.get("maxConcurrentUsage").toString());
		Assert.assertEquals(String.valueOf(IGNORE_TIMEOUT), responseMap.get("ignoreTimeOut").toString());
		// No users are set on the resource, so the count is expected to be 0.
		Assert.assertEquals(String.valueOf(0), responseMap.get("userCount").toString());
		Assert.assertNotNull(responseMap.get("href").toString());
		
		// Groups are serialized as a list of JSON objects. The cast is unchecked.
		List<Map<String, Object>> groups = (List<Map<String, Object>>)responseMap.get(RESOURCE_GROUP_FIELD_NAME);
		Assert.assertEquals(2, groups.size());
		for (Map<String, Object> group : groups) {
			// Order is not asserted because the groups come from a HashSet with no defined
			// iteration order.
			Assert.assertTrue(group.get("name").toString().contains(RESOURCE_GROUP1_NAME) || group.get("name").toString().contains(RESOURCE_GROUP2_NAME));
		}
	}
	
	/**
	 * Validate the response from the API call that gets a resource by name.
	 * In this test case the response from the API call returns not found if a {@link Resource} is not found for 
	 * the input name. 
	 * @throws Exception
	 */
	@Test
	public void testResourceNameNotFound() throws Exception {
		// Using the current time as the name makes a name that no other stub in the test matches.
		Long  name = System.currentTimeMillis() ;
		when(resourceManagement.getResourceByName(String.valueOf(name))).thenThrow(new FinderException());
		String uri = NAME_API_PATH + String.valueOf(name);
		
 		// A FinderException from the lookup is expected to map to 404.
 		Assert.assertEquals(HttpServletResponse.SC_NOT_FOUND, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
	}
	
	/**
	 * Validate the response from the API call that gets a resource by name.
	 * In this test case tests if the response from the API call throws exception and returns Internal Server Error.
	 * @throws Exception
	 */
	@Test
	public void testGetResourceByNameThrowsException() throws Exception {
		Long  name = System.currentTimeMillis() ;
		// Any other runtime failure from the lookup is expected to map to 500.
		when(resourceManagement.getResourceByName(String.valueOf(name))).thenThrow(new RuntimeException());
		String uri = NAME_API_PATH + String.valueOf(name);
		Assert.assertEquals(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
	}
	
        /**
	 * Validate the response from the API call that gets a resource by name.
	 * In this test case the response from the API call returns not found if a {@link Resource} is not found.
	 * When the resource is null.
	 * @throws Exception
	 */
	@Test
	public void testResourceIsNull() throws Exception {
		Long  name = System.currentTimeMillis() ;
		// A null result is expected to give 404, the same as a FinderException.
		when(resourceManagement.getResourceByName(String.valueOf(name))).thenReturn(null);
		String uri = NAME_API_PATH + String.valueOf(name);
		Assert.assertEquals(HttpServletResponse.SC_NOT_FOUND, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
	}

     @Test
     public void testWhenNoVersionHeaderIsSent() throws Exception {
          String uri = NAME_API_PATH + "testResource";
          // No lookup is stubbed here, yet 412 is expected rather than 404. The missing version
          // header must be rejected before a null resource matters.
          Assert.assertEquals(HttpServletResponse.SC_PRECONDITION_FAILED, restUtil.executeGet(uri, new HashMap<String, String>()).getStatus());
     }

     @Test
     public void testInvalidVersionHeader() throws Exception {
          String uri = NAME_API_PATH + "testResource";
          Map<String, String> headers = new HashMap<String, String>();
          // Version "2" is rejected with 412, like a missing header.
          headers.put("X-API-Version", "2");
          Assert.assertEquals(HttpServletResponse.SC_PRECONDITION_FAILED, restUtil.executeGet(uri, headers).getStatus());
     }
	
	/**
	 * Validate the response from the API call that gets a resource by id.
	 * In this test case the response from the API call is the JSON representation of the complete {@link Resource}. 
	 * @throws Exception
	 */
	@Test
	public void testResourceIdGet() throws Exception {
		Resource resource = initializeResource();		
		when(resourceManagement.getResource(1L)).thenReturn(resource);
		String uri = BASE_API_PATH + 1;
		Map<String, Object> responseMap = restUtil.getResponseMap(uri);

		Assert.assertEquals(RESOURCE_NAME, responseMap.get("name").toString());
		Assert.assertEquals(ResourceState.ONLINE.toString(), responseMap.get("adminState").toString());
		Assert.assertEquals(ResourceState.OFFLINE.toString(), responseMap.get("operationalState").toString());
		Assert.assertEquals(RESOURCE_TYPE, responseMap.get("resourceTypeName").toString());
		Assert.assertEquals(CONNECTION_STRING_BASE, responseMap.get("connectionString").toString());
		Assert.assertEquals(String.valueOf(MAX_CONCURRENT_USERS), responseMap.get("maxConcurrentUsage").toString());
		Assert.assertEquals(String.valueOf(IGNORE_TIMEOUT), responseMap.get("ignoreTimeOut").toString());
		Assert.assertEquals(String.valueOf(0), responseMap.get("userCount").toString());
		Assert.assertNotNull(responseMap.get("href").toString());
		
		List<Map<String, Object>> groups = (List<Map<String, Object>>)responseMap.get(RESOURCE_GROUP_FIELD_NAME);
		Assert.assertEquals(2, groups.size());
		for (Map<String, Object> group : groups) {
			Assert.assertTrue(group.get("name").toString().contains(RESOURCE_GROUP1_NAME) || group.get("name").toString().contains(RESOURCE_GROUP2_NAME));
		}
	}
	
	/**
	 * Validate the response from the API call that gets a resource by id.
	 * In this test case the response from the API call returns not found if a {@link Resource} is not found for 
	 * the input id. 
	 * @throws Exception
	 */
	@Test
	public void testResourceNotFound() throws Exception {
		// Id 0 is stubbed to throw, so the by-id endpoint is expected to answer 404.
		when(resourceManagement.getResource(0L)).thenThrow(new FinderException());
		String uri = BASE_API_PATH + 0;
		Assert.assertEquals(HttpServletResponse.SC_NOT_FOUND, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
	}

     @Test
     public void testGetResourceByIdInvalidVersionHeader() throws Exception {
          String uri = BASE_API_PATH + 1;
          Map<String, String> headers = new HashMap<String, String>();
          headers.put("X-API-Version", "2");
          Assert.assertEquals(HttpServletResponse.SC_PRECONDITION_FAILED, restUtil.executeGet(uri, headers).getStatus());
     }

	/**
	 * Validate the response from the API call that gets a resource by id.
	 * In this test case tests if the response from the API call throws exception and returns Internal Server Error.
	 * @throws Exception
	 */
	@Test
	public void testGetResourceByIdThrowsException() throws Exception {
		when(resourceManagement.getResource(1L)).thenThrow(new RuntimeException());			
		String uri = BASE_API_PATH + 1;
		Assert.assertEquals(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
	}
	
	/**
	 * Validate the response from the API call that lists all resources.
	 * In this test case tests if the response from the API call throws exception and returns Internal Server Error.
	 * @throws Exception
	 */
	@Test
	public void testGetResourceListThrowsException() throws Exception {
		when(resourceManagement.getAllResources()).thenThrow(new RuntimeException());			
		// The list endpoint is the bare base path with its trailing slash.
		String uri = BASE_API_PATH;
		Assert.assertEquals(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
	}
	
	// This builds one resource with two groups and no users. The heartbeat frequency is set but
	// never asserted.
	private Resource initializeResource() throws DataOperationException, ValidationException {	
		//setup the response for the get resource call
		// create the resource type
		ResourceType resType = new ResourceType();
		resType.setName(RESOURCE_TYPE);
		
		// initialize the resource group
		ResourceGroup resGrp1 = new ResourceGroup();
		ResourceGroup resGrp2 = new ResourceGroup();
		resGrp1.setName(RESOURCE_GROUP1_NAME);
		resGrp2.setName(RESOURCE_GROUP2_NAME);
		// The size-2 assertions depend on ResourceGroup.equals treating these two differently
		// named groups as distinct.
		Set<ResourceGroup> groups = new HashSet<ResourceGroup>();
		groups.add(resGrp1);
		groups.add(resGrp2);
		
		// create the resource
		Resource resource = new Resource();	
		resource.setResourceGroups(groups);
		resource.setName(RESOURCE_NAME);
		resource.setConnectionString(CONNECTION_STRING_BASE);
		resource.setMaxConcurrentUsers(MAX_CONCURRENT_USERS);
		resource.setHeartbeatFrequency(HEARTBEAT_FREQUENCY);
		resource.setResourceType(resType);	
		resource.setIgnoreTimeout(IGNORE_TIMEOUT);
	
		return resource;
	}
}
