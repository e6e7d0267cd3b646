/*
 * Tests exercise the tasks REST endpoint through RESTMockUtil, with the static
 * ServiceRegistry.getDefault() mocked so the endpoint's lookups of ResourceManagement and
 * IPersistenceService return fresh Mockito mocks built before every test. Tests that need data
 * call initializeTest, which stubs a chain from the admin user to a Resource with generated users,
 * then from any persisted id to one shared mock process, its task instances, token, node, template
 * and context variables. Each test then issues a GET on /tasks/admin and checks the JSON map, the
 * list length or the HTTP status.
 */
package com.sysavio.workflow.unit.test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.resourcemanager.DataOperationException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.rest.services.internal.TasksResource;
import com.sysavio.workflow.rest.services.test.RESTUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * Unit tests for the {@link TasksResource}.
 *
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ ServiceRegistry.class })
public class TaskResourceUnitTest {
     // The user name is appended to this path, giving /tasks/admin in every test.
     private final static String API_PATH = "/tasks/";
     private final static String CONNECTION_STRING_BASE = "testConnectionString";
     private final static String RESOURCE_NAME = "testResource";
     private final static long HEARTBEAT_FREQUENCY = 10;
     private final static boolean IGNORE_TIMEOUT = false;
     private final static String RESOURCE_TYPE = "testResourceType";
     private final static String RESOURCE_GROUP1_NAME = "group1";
     private final static String RESOURCE_GROUP2_NAME = "group2";
     private final static int MAX_CONCURRENT_USERS = 3;
     // Typed as Object but still works as a key, because Map.get accepts any Object.
     private final static Object TASKS_FIELD_NAME = "tasks";
     private final static String ADMIN_USER = "admin";
     private ResourceManagement mockResourceManagement;
     private IPersistenceService mockPersistService;
     // Static, yet reassigned in the constructor, so each test instance rebuilds the helper for
     // TasksResource.
     private static RESTMockUtil restUtil;
     private static ServiceRegistry registry;

     public TaskResourceUnitTest() {
          restUtil = new RESTMockUtil(TasksResource.class);
     }
	
     @Before
     public void setup() throws Exception {
          registry = mock(ServiceRegistry.class);
          mockResourceManagement = mock(ResourceManagement.class);
          mockPersistService = mock(IPersistenceService.class);
          // Static mocking has to be switched on before ServiceRegistry.getDefault() is stubbed on
          // the next line, and it relies on ServiceRegistry being listed in @PrepareForTest.
          PowerMockito.mockStatic(ServiceRegistry.class);
          when(ServiceRegistry.getDefault()).thenReturn(registry);
          // Lookups are keyed by interface class, so each service the endpoint requests resolves
          // to its own mock.
          when(registry.lookup(ResourceManagement.class)).thenReturn(mockResourceManagement);
          when(registry.lookup(IPersistenceService.class)).thenReturn(mockPersistService);
     }
	
     @Test
     public void validateResponse() throws Exception {
          // One task instance and one resource user are stubbed, yet count is asserted as "10" and
          // start as "0", so count is not checked against the number of tasks returned.
          initializeTest(1, false);

          String uri = API_PATH + ADMIN_USER;
          Map<String, Object> responseMap = restUtil.getResponseMap(uri);
          Assert.assertEquals(responseMap.get("count").toString(), "10");
          Assert.assertEquals(responseMap.get("start").toString(), "0");
          List<Map<String, Object>> tasks = (List<Map<String, Object>>)responseMap.get(TASKS_FIELD_NAME);
          for (Map<String, Object> task : tasks) {
               // Only the presence of an id is checked; ids come from the loop in initializeTest,
               // 1 through size.
               Assert.assertTrue(task.get("id") != null);
          }
     }

     @Test
     public void testTaskTrimed() throws Exception {
          // Fifteen task instances and fifteen resource users are stubbed; the response is
          // expected to hold only 10 tasks.
          initializeTest(15, false);

          String uri = API_PATH + ADMIN_USER;
          Map<String, Object> responseMap = restUtil.getResponseMap(uri);
          List<Map<String, Object>> tasks = (List<Map<String, Object>>)responseMap.get(TASKS_FIELD_NAME);
          Assert.assertEquals(10, tasks.size());
     }

     @Test
     public void testNullTaskInstance() throws Exception {
          // The task collection is stubbed as null, and the endpoint is expected to answer with an
          // empty tasks list rather than an error.
          initializeTest(1, true);

          String uri = API_PATH + ADMIN_USER;
          Map<String, Object> responseMap = restUtil.getResponseMap(uri);
          List<Map<String, Object>> tasks = (List<Map<String, Object>>)responseMap.get(TASKS_FIELD_NAME);
          Assert.assertEquals(0, tasks.size());
     }

     @Test
     public void testInvalidVersionHeader() throws Exception {
          String uri = API_PATH + ADMIN_USER;
          Map<String, String> headers = new HashMap<String, String>();
          // A version header of "2" is expected to be rejected with 412 before any service stub is
          // needed.
          headers.put("X-API-Version", "2");
          Assert.assertEquals(HttpServletResponse.SC_PRECONDITION_FAILED, restUtil.executeGet(uri, headers).getStatus());
     }

     @Test
     public void testNoResourceForUser() throws Exception {
          // Only this stub is set, so a null resource for the user must produce 404.
          when(mockResourceManagement.getResourceByUser(ADMIN_USER)).thenReturn(null);
          String uri = API_PATH + ADMIN_USER;
          Assert.assertEquals(HttpServletResponse.SC_NOT_FOUND, restUtil.executeGet(uri, RESTUtil.setDefaultHeaders()).getStatus());
     }

     // size sets both the number of task instances and the number of resource users;
     // isTaskInstanceNull replaces the task collection with null after it has been built.
     private void initializeTest(int size, boolean isTaskInstanceNull) throws Exception {
          Resource resource = initializeResource(size);
          WorkflowProcess mockProcess = mock(WorkflowProcess.class);
          CustomToken mockToken = mock(CustomToken.class);
          TaskMgmtInstance mockTaskMgmtInstance = mock(TaskMgmtInstance.class);
          ContextInstance mockContext = mock(ContextInstance.class); 
          // This single group, with id 1, is returned for any group id requested.
          ResourceGroup group = new ResourceGroup(1L);
          group.setName("Test Resource Group"); 
          Collection<TaskInstance> taskInstances = new LinkedList<TaskInstance>();
          // The loop is inclusive, so task ids run from 1 to size; for size 15 that gives ids 1
          // through 15.
          for (int i = 1; i <= size; i++) {
               TaskInstance taskInstance = new TaskInstance();
               taskInstance.setId(i);
               taskInstances.add(taskInstance);
          }
          // The collection is built first and then discarded, so the null case uses the same stubs
          // as the normal case.
          if (isTaskInstanceNull) {
               taskInstances = null;
          }
          Node node = new Node("Test Node");
          WorkflowTemplate template = new WorkflowTemplate("Test Template");
          when(mockResourceManagement.getResourceByUser(ADMIN_USER)).thenReturn(resource);
          when(mockResourceManagement.getResourceGroup(Matchers.anyLong())).thenReturn(group);
          // Every id maps to the same mock process, so each resource user leads to the same task
          // collection.
          when(mockPersistService.get(Matchers.anyLong())).thenReturn(mockProcess);
          when(mockProcess.findToken(Matchers.anyLong())).thenReturn(mockToken);
          when(mockProcess.getTaskMgmtInstance()).thenReturn(mockTaskMgmtInstance);
          when(mockTaskMgmtInstance.getTaskInstances()).thenReturn(taskInstances);
          when(mockToken.getNode()).thenReturn(node);
          // The token's process instance points back to the same mock, keeping the stub chain
          // closed.
          when(mockToken.getProcessInstance()).thenReturn(mockProcess);
          when(mockProcess.getContextInstance()).thenReturn(mockContext);
          when(mockProcess.getProcessDefinition()).thenReturn(template);
          // Context variables are stubbed as strings; any other variable name returns Mockito's
          // default of null.
          when(mockContext.getVariable("titleId")).thenReturn("1");
          when(mockContext.getVariable("providerId")).thenReturn("WON");
     }

     // Builds the same resource fixture as the resource tests, plus size generated users.
     private Resource initializeResource(int size) throws DataOperationException, ValidationException {	
		//setup the response for the get resource call
		// create the resource type
          ResourceType resType = new ResourceType();
          resType.setName(RESOURCE_TYPE);
		
		// initialize the resource group
          ResourceGroup resGrp1 = new ResourceGroup();
          ResourceGroup resGrp2 = new ResourceGroup();
          resGrp1.setName(RESOURCE_GROUP1_NAME);
          resGrp2.setName(RESOURCE_GROUP2_NAME);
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
          Set<ResourceUser> users = new HashSet<ResourceUser>();
          for (int i = 1; i <= size; i++) {
               // Every key argument except the empty string and the fixed P10 priority is derived
               // from the loop index.
               ResourceConsumerKey key = new ResourceConsumerKey(i, i, new Long(i), "", ProcessPriority.P10);
               ResourceUser user = new ResourceUser(key);
               users.add(user);
          }
          // The users are set after the loop, so the resource holds every user created for this
          // size.
          resource.setUsers(users);
          return resource;
     }
}
