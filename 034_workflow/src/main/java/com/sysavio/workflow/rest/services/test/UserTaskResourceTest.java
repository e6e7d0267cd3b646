/*
 * Tests the endpoint that lists tasks for a named user at /tasks/{user}. The class is in the
 * sequential group because it changes the operational state of shared resources. Before each test
 * the admin resource's id is cached and every resource of the given system type is set offline,
 * and after the class they are all set online again. The two process-driven tests are disabled.
 * The remaining public methods have no annotation of their own but run as tests through the
 * class-level @Test, checking 404 for an unknown user and 412 for an unsupported version header.
 */
package com.sysavio.workflow.rest.services.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.rest.services.internal.TasksResource;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.ResourceUtils;
import com.sysavio.workflow.test.util.TestUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups = { "sequential" })
public class UserTaskResourceTest extends RESTServiceMockTestBase {

	// Used both to build a new resource and to switch all resources of this type offline or online
	// together.
	private static final String RESOURCE_TYPE_SYSTEM_ID = "04";
	private static final String RESOURCE_NAME_PREFIX = "UTR";
	// Static and reassigned in setup before every test method.
	private static long resourceId;
	private static final String RESOURCE_NAME = "admin";
	private static final String RESOURCE_GROUP = "Human";
	private static final String TEMPLATE = "UserTaskTemplate";
	private static final String TASK_NAME = "manual-task1";
	private static final String API_PATH = "/tasks/";
	private static final String PROVIDER_ID_KEY = "providerId";
	private static final String TITLE_ID_KEY = "titleId";
	private static final String TITLE_ID = "3";
	private static final String PROVIDER_ID = "provider.example";
	private static final Object TASKS_FIELD_NAME = "tasks";
	
	public UserTaskResourceTest() {
		super(TasksResource.class);
	}
	
	@BeforeMethod
	public void setup() throws ResourceManagementException, ValidationException {
		resourceId = TestUtil.getService(ResourceManagement.class).getResourceByName(RESOURCE_NAME).getId();
		// Each test starts with this whole resource type offline, and validateResponse then brings
		// only admin back online.
		ResourceUtils.setResourcesOffline(RESOURCE_TYPE_SYSTEM_ID);
	}
	
	@Test(enabled = false)
	public void validateResponse() throws ResourceManagementException, InterruptedException, DriverException, JsonParseException, JsonMappingException, IOException {
		ResourceUtils.setResourceOnline(resourceId);
		assertEquals(ResourceUtils.getResource(resourceId).getOperationalState(), ResourceState.ONLINE);
		// Three processes are started, and each must reach BUSY within the 2000 timeout given to
		// assertStatus.
		List<WorkflowProcess> processes = createProcesses(3);
		for (WorkflowProcess process : processes) {
			ProcessUtils.assertStatus(process.getId(), ProcessStatus.BUSY, 2000);
		}
		String uri = API_PATH + RESOURCE_NAME;
		Map<String, Object>responseMap = getResponseMap(uri);
		validateResponse(responseMap);
	}
	
	@Test(enabled = false)
	public void userOffline() throws ResourceManagementException, InterruptedException, DriverException, JsonParseException, JsonMappingException, IOException, ValidationException {
		Resource resource = ResourceUtils.createResource(
				ResourceUtils.getResourceBuilderFromSystemId(RESOURCE_TYPE_SYSTEM_ID,
					RESOURCE_NAME_PREFIX));
		// The URI below is built from this user name, so it is set to the resource name.
		resource.setUserName(resource.getName());
		ResourceUtils.setResourceOffline(resource.getId());
		assertEquals(ResourceUtils.getResource(resource.getId()).getOperationalState(), ResourceState.OFFLINE);
		List<WorkflowProcess> processes = createProcesses(1);
		for (WorkflowProcess process : processes) {
			// With the user's resource offline, the new process is expected to wait as QUEUED
			// instead of running.
			ProcessUtils.assertStatus(process.getId(), ProcessStatus.QUEUED, 2000);
		}
		String uri = API_PATH + resource.getUserName();
		Map<String, Object>responseMap = getResponseMap(uri);
		// An offline user must have no listed tasks.
		assertEquals(responseMap.get("total").toString(), "0");
	}
	
	// Runs as a test through the class-level @Test and expects 404 for a user name that does not
	// exist.
	public void userDoesNotExist() throws URISyntaxException {
		String uri = API_PATH + "dummy";
		MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
		assertEquals(response.getStatus(), 404);
	}
	
	public void badRequest() throws ValidationException, DriverException, URISyntaxException, JsonParseException, JsonMappingException, IOException, ResourceManagementException, InterruptedException {
		String uri = API_PATH + RESOURCE_NAME;
		Map<String, String>headers = new HashMap<String, String>();
		headers.put("X-API-Version", "2");
		MockHttpResponse response = execute(uri, headers, MockRequestType.GET);
		assertEquals(response.getStatus(), 412);
	}
	
	@AfterClass
	public void cleanup() throws ResourceManagementException {
		// Restores this resource type to online after all tests, so later classes are not left
		// with offline resources.
		ResourceUtils.setResourcesOnline(RESOURCE_TYPE_SYSTEM_ID);
	}
	
	private List<WorkflowProcess> createProcesses(int i) throws InterruptedException, DriverException {
		Map<String,Object>params = new HashMap<String, Object>();
		params.put(PROVIDER_ID_KEY, PROVIDER_ID);
		params.put(TITLE_ID_KEY, TITLE_ID);
		// Starts i instances of the template, each with the same provider and title parameters.
		return runMultiple(TEMPLATE, params, i);
	}
	
	@SuppressWarnings("unchecked")
	private void validateResponse(Map<String, Object>map) {
		// At least, not exactly, 3, so tasks already assigned to admin do not break the check.
		assertTrue(Integer.parseInt(map.get("total").toString()) >= 3);
		// No paging parameters were sent, so the defaults of count 10 and start 0 are expected.
		assertEquals(map.get("count").toString(), "10");
		assertEquals(map.get("start").toString(), "0");
		List<Map<String, Object>>tasks = (List<Map<String, Object>>)map.get(TASKS_FIELD_NAME);
		for (Map<String, Object>task : tasks) {
			// Only tasks from this test's template are checked, and tasks from other templates are
			// skipped.
			if (task.get("template").toString().contains(TEMPLATE)) {
				assertTrue(task.get("id") != null);
				assertEquals(task.get("name").toString(), TASK_NAME);
				assertTrue(task.get("template").toString().contains(TEMPLATE));
				assertEquals(task.get("group").toString(), RESOURCE_GROUP);
				assertTrue(task.get("taskId") != null);
				assertEquals(task.get("providerId").toString(), PROVIDER_ID);
			}
		}
	}

}
