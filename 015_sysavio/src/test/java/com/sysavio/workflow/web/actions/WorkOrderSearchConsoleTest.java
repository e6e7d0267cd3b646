package com.sysavio.workflow.web.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtario.ConsoleDriver;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.WorkOrderRunTest;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.watch.FileReader;
import com.sysavio.workflow.monitor.internal.MetricProcessor;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.web.entities.PluginDTO;
import com.sysavio.workflow.web.formbeans.DashBoardForm;
import com.sysavio.workflow.web.formbeans.PluginForm;
import com.sysavio.workflow.web.formbeans.ResourceForm;
import com.sysavio.workflow.web.formbeans.ResourceGroupQueueForm;
import com.sysavio.workflow.web.formbeans.ResourcesListForm;
import com.sysavio.workflow.web.formbeans.TemplateSelectorKeyForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskDetailsForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;
import com.sysavio.workflow.web.formbeans.WorkOrderDetailsForm;
import com.sysavio.workflow.web.util.WorkOrderDetails;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.MessageResources;
import org.jbpm.JbpmConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The work-order console, request by request through struts-config.xml: a work order that the
 * engine ran to its end today is listed by the saved search of today's work orders; the creation
 * screen sends the request for a work order with the start variables typed in it; the task screen
 * shows where a work order waits, and the task details the messages of a task, none for a task
 * that no message reached; the template filter narrows the search; the search exports a
 * spreadsheet; the plug-ins and a new resource group's queue open, with the chart of the queue; a
 * resource created on the resource page is listed with its group linked, and one that the licence
 * does not allow is refused with the reason; resources chosen for deletion are deleted past one
 * that is gone; the dashboard counts the work orders that the search
 * lists behind each count; a page past the last one shows the last page; a selector key added on the template page is listed, and refused on
 * another template with the template that holds it. Starts the engine as WorkOrderRunTest does
 * (PostgreSQL, RabbitMQ, an in-process Elasticsearch), with the resource manager given three human
 * resources and no system one.
 */
public class WorkOrderSearchConsoleTest {

	private static ConsoleDriver console;
	private static ResourceManager resources;

	@BeforeClass
	public static void startConsole() throws Exception {
		WorkOrderRunTest.startEngine();
		resources = new ResourceManager(HibernateUtil.getSessionFactory(), 0, 3);
		ServiceRegistry.getDefault().register(resources.getServiceName(), resources);
		resources.start();
		console = new ConsoleDriver();
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		resources.stop();
		ServiceRegistry.getDefault().unregister(resources.getServiceName());
		WorkOrderRunTest.stopEngine();
	}

	@Test
	public void savedSearchListsTodaysWorkOrder() throws Exception {
		long id = runToItsEnd(ingest("<node name='work'><transition to='end'/></node>", "work"));
		Principal operator = () -> "operator";

		String link = "/workOrderSearch.do?method=getWorkOrdersBySearch&sourcePage=savedsearch&savedSearch=today";
		WorkOrderDetails found = null;
		for (long deadline = System.currentTimeMillis() + 30000; found == null
				&& System.currentTimeMillis() < deadline; Thread.sleep(500)) {
			ConsoleDriver.Result result;
			try {
				result = console.request(operator, link);
			} catch (ServletException notIndexedYet) {
				// the search index is made when the first work order is written to it
				continue;
			}
			assertEquals("/pages/workOrderSearchResult.jsp", result.forward);
			WorkOrderDetailsForm form = (WorkOrderDetailsForm) result.attributes.get("workOrderDetailsForm");
			for (WorkOrderDetails details : form.getWorkOrderDetails()) {
				if (details.getWorkOrderNumber() == id) {
					found = details;
				}
			}
		}
		assertNotNull("the work order is not listed", found);
		assertEquals("COMPLETED", found.getStatusDisplayMessage());
	}

	@Test
	public void creationRequestIsSentForTheChosenTemplate() throws Exception {
		String name = ingest("<node name='work'><transition to='end'/></node>", "work").getName();
		ConsoleDriver.Result created = console.request(() -> "operator", "/wfsprocess.do?method=createWorkOrder",
				"templateName", name, "priority", "P10");
		assertEquals("/pages/workOrderCreated.jsp", created.forward);
		assertNotNull(created.attributes.get("createId"));
	}

	@Test
	public void taskScreenShowsTheStepWhereTheWorkOrderWaits() throws Exception {
		IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
		WorkflowProcess process = factory.create(ingest("<state name='wait'><transition to='end'/></state>", "wait"),
				ProcessPriority.P10, new HashMap<String, Object>());
		ServiceRegistry.getDefault().lookup(IProcessManagerService.class).start(process.getRootToken());
		for (long deadline = System.currentTimeMillis() + 30000; !"wait".equals(process.getRootToken().getNode().getName())
				&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
		}

		ConsoleDriver.Result screen = console.request(() -> "operator",
				"/workOrderTask.do?method=getWorkOrderTask&workOrderNo=" + process.getId());
		assertEquals("/pages/workOrderTask.jsp", screen.forward);
		@SuppressWarnings("unchecked")
		Collection<WorkOrderTaskForm> current = (Collection<WorkOrderTaskForm>) screen.attributes.get("currTasks");
		// the step it waits in, then the step pending after it
		Iterator<WorkOrderTaskForm> tasks = current.iterator();
		assertEquals("wait", tasks.next().getTaskName());
		assertEquals("end", tasks.next().getTaskName());
		assertFalse(tasks.hasNext());
	}

	@Test
	public void creationFormPassesTheTypedStartVariables() throws Exception {
		String name = ingestDefinition("console-search-" + System.nanoTime(), "<start-state name='start'><task name='start'><controller><variable name='assetName' access='read,write,required'/>"
				+ "</controller></task><transition to='work'/></start-state><node name='work'><transition to='end'/></node>").getFullName();
		ConsoleDriver.Result chosen = console.request(() -> "operator", "/wfsprocess.do?method=selectTemplate", "templateName", name);
		assertEquals("/pages/createWorkOrder.jsp", chosen.forward);
		assertEquals("assetName", ((WorkOrderTemplateForm) console.session.get("workOrderTemplateForm")).getWorkOrderParams().get(0).getName());
		// the input of the creation page, as it names it
		ConsoleDriver.Result created = console.request(() -> "operator", "/wfsprocess.do?method=createWorkOrder",
				"templateName", name, "priority", "P10", "workOrderParams[0].paramValue", "clip-1");
		assertEquals("/pages/workOrderCreated.jsp", created.forward);
		// the engine takes the request only with the required variable
		assertEquals(1, search(name, 1).size());
	}

	@Test
	public void templateFilterNarrowsTheSearch() throws Exception {
		WorkflowTemplate one = ingest("<node name='work'><transition to='end'/></node>", "work");
		WorkflowTemplate other = ingest("<node name='work'><transition to='end'/></node>", "work");
		long id = runToItsEnd(one);
		runToItsEnd(other);
		search(other.getFullName(), 1);
		List<WorkOrderDetails> found = search(one.getFullName(), 1);
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getWorkOrderNumber());
	}

	@Test
	public void searchExportsASpreadsheet() throws Exception {
		runToItsEnd(ingest("<node name='work'><transition to='end'/></node>", "work"));
		ConsoleDriver.Result export = console.request(() -> "operator", "/workOrderSearch.do?method=getWorkOrdersBySearch"
				+ "&sourcePage=savedsearch&savedSearch=all&exportData=export&tableName=WorkOrderDetailTable");
		assertTrue(export.body.size() > 0);
	}

	@Test
	public void taskDetailsListTheCreationMessage() throws Exception {
		String name = ingest("<node name='work'><transition to='end'/></node>", "work").getFullName();
		console.request(() -> "operator", "/wfsprocess.do?method=createWorkOrder", "templateName", name, "priority", "P10");
		// the start task's messages: the creation request that the console sent
		assertEquals(1, startTaskMessages(search(name, 1).get(0).getWorkOrderNumber()));
	}

	@Test
	public void taskDetailsOfATaskWithoutMessagesOpen() throws Exception {
		// started by the engine itself, so no message reached its start task
		assertEquals(0, startTaskMessages(runToItsEnd(ingest("<node name='work'><transition to='end'/></node>", "work"))));
	}

	@Test
	public void pluginsAreListedByName() throws Exception {
		ConsoleDriver.Result result = console.request(() -> "operator", "/plugins.do?method=getResourceTypePlugins");
		assertEquals("/pages/plugins.jsp", result.forward);
		PluginForm form = (PluginForm) result.attributes.get("pluginForm");
		// the sorting column is the heading that the message bundle names
		assertEquals("Plugin Name", form.getSortingColumnName());
		String previous = "";
		for (PluginDTO plugin : form.getPlugins()) {
			assertTrue(previous.compareTo(plugin.getPluginName()) <= 0);
			previous = plugin.getPluginName();
		}
		assertTrue(form.getPlugins().size() > 1);
		// a sort asked for before any list, as from a bookmark after a restart, lists them
		ConsoleDriver.Result sorted = console.request(() -> "operator", "/plugins.do?method=sortResourceGroupPlugins",
				"sortingColumnName", "Plugin Name", "sortingOrder", "DESCENDING");
		assertEquals("/pages/plugins.jsp", sorted.forward);
	}

	@Test
	public void queueOfANewGroupOpens() throws Exception {
		ResourceGroup operators = resources.getAllResourceGroups().stream().filter(group -> "Operators".equals(group.getName())).findFirst().get();
		ConsoleDriver.Result result = console.request(() -> "operator",
				"/resourceGroupQueueManagement.do?method=getResourceGroupQueue&id=" + operators.getId());
		assertEquals("/pages/resources/resourceGroupDetails.jsp", result.forward);
		assertEquals(Double.valueOf(6), ((ResourceGroupQueueForm) result.attributes.get("resourceGroupQueueForm")).getMaxY());
	}

	@Test
	public void resourceCreatedThroughTheConsoleIsListed() throws Exception {
		ResourceGroup operators = resources.getAllResourceGroups().stream().filter(group -> "Operators".equals(group.getName())).findFirst().get();
		String name = "operator-" + System.nanoTime();
		ConsoleDriver.Result created = console.request(() -> "operator", "/resourceManagement.do?method=createResource", "name", name,
				"resourceTypeId", String.valueOf(operators.getResourceType().getId()), "resourceGroupIds", String.valueOf(operators.getId()),
				"connectionString", name + "@example.com", "heartBeatConnectionString", "", "maxConcurrentUsage", "1", "adminStatus", "Offline");
		// the details of the resource that the form now names
		assertEquals("/resourceManagement.do?method=getResourceDetails", created.forward);
		long id = Long.parseLong(((ResourceForm) created.attributes.get("resourceForm")).getId());
		try {
			ConsoleDriver.Result list = console.request(() -> "operator", "/resourcesListManagement.do?method=getResourcesList", "pageSize", "1000");
			ResourceForm row = ((ResourcesListForm) list.attributes.get("resourcesListForm")).getResourcesList().stream().filter(r -> name.equals(r.getName())).findFirst().get();
			// the link of the group that the row names opens that group's page
			ConsoleDriver.Result group = console.request(() -> "operator",
					"/resourceGroupQueueManagement.do?method=getResourceGroupQueue&id=" + row.getResourceGroups().iterator().next().getId());
			assertEquals("Operators", ((ResourceGroupQueueForm) group.attributes.get("resourceGroupQueueForm")).getName());
		} finally {
			resources.deleteResource(id);
		}
		// no system resource is licensed: the creation page is shown again with the reason
		ResourceGroup baton = resources.getAllResourceGroups().stream().filter(group -> "Baton".equals(group.getName())).findFirst().get();
		ConsoleDriver.Result refused = console.request(() -> "operator", "/resourceManagement.do?method=createResource", "name", name,
				"resourceTypeId", String.valueOf(baton.getResourceType().getId()), "resourceGroupIds", String.valueOf(baton.getId()),
				"connectionString", "http://127.0.0.1:1", "heartBeatConnectionString", "http://127.0.0.1:1", "heartBeatFrequency", "60",
				"maxConcurrentUsage", "1", "adminStatus", "Offline");
		assertEquals("/pages/resources/resourceTypeDetails.jsp", refused.forward);
		assertEquals("VR-302", ((ActionMessage) ((ActionMessages) refused.attributes.get(Globals.MESSAGE_KEY)).get().next()).getKey());
	}

	@Test
	public void deletingResourcesGoesOnPastOneThatIsGone() throws Exception {
		ResourceGroup operators = resources.getAllResourceGroups().stream().filter(group -> "Operators".equals(group.getName())).findFirst().get();
		String name = "operator-" + System.nanoTime();
		ConsoleDriver.Result created = console.request(() -> "operator", "/resourceManagement.do?method=createResource", "name", name,
				"resourceTypeId", String.valueOf(operators.getResourceType().getId()), "resourceGroupIds", String.valueOf(operators.getId()),
				"connectionString", name + "@example.com", "heartBeatConnectionString", "", "maxConcurrentUsage", "1", "adminStatus", "Offline");
		long id = Long.parseLong(((ResourceForm) created.attributes.get("resourceForm")).getId());
		// the first one selected no longer exists: it is reported, and the second is deleted
		ConsoleDriver.Result deleted = console.request(() -> "operator", "/resourceManagement.do?method=deleteResources",
				"selectedResources", String.valueOf(Long.MAX_VALUE), "selectedResources", String.valueOf(id));
		ActionMessages messages = (ActionMessages) deleted.attributes.get(Globals.MESSAGE_KEY);
		assertEquals(1, messages.size("errorMessages"));
		assertEquals(1, messages.size("infoMessages"));
	}

	@Test
	public void queueImageOfAGroupIsServed() throws Exception {
		ResourceGroup operators = resources.getAllResourceGroups().stream().filter(group -> "Operators".equals(group.getName())).findFirst().get();
		// the resource activator hands the groups' queues to the monitor's processor, which charts them
		Method observe = com.sysavio.workflow.util.resource.Activator.class.getDeclaredMethod("addObserver");
		observe.setAccessible(true);
		observe.invoke(new com.sysavio.workflow.util.resource.Activator());
		ServiceRegistry.getDefault().lookup(MetricProcessor.class).process();
		ConsoleDriver.Result image = console.request(() -> "operator",
				"/resourceGroupQueueManagement.do?method=getResourceGroupQueueImage&id=" + operators.getId());
		assertEquals("PNG", new String(image.body.toByteArray(), 1, 3, "US-ASCII"));
	}

	@Test
	public void dashboardCountsWhatTheSearchListsBehindEachCount() throws Exception {
		// one written to the search index first, so that its lists answer, then the counts once they rest
		WorkflowTemplate work = ingest("<node name='work'><transition to='end'/></node>", "work");
		runToItsEnd(work);
		search(work.getFullName(), 1);
		int[] before = counts();
		for (int[] was = null; !Arrays.equals(was, before);) {
			was = before;
			Thread.sleep(2000);
			before = counts();
		}
		WorkflowTemplate waiting = ingest("<state name='wait'><transition to='end'/></state>", "wait");
		runToItsEnd(waiting);
		runToItsEnd(waiting);
		runToItsEnd(work);
		// two active and one completed, on the dashboard, then in the search list that each count links to
		int[] expected = { 2, 0, 0, 0, 1, 0, 2, 0, 0, 0, 1, 0 };
		int[] added = null;
		for (long deadline = System.currentTimeMillis() + 30000; !Arrays.equals(expected, added)
				&& System.currentTimeMillis() < deadline; Thread.sleep(500)) {
			added = counts();
			for (int i = 0; i < added.length; i++) {
				added[i] -= before[i];
			}
		}
		assertArrayEquals(expected, added);
	}

	@Test
	public void pagePastTheLastShowsTheLastPage() throws Exception {
		WorkflowTemplate work = ingest("<node name='work'><transition to='end'/></node>", "work");
		long id = runToItsEnd(work);
		search(work.getFullName(), 1);
		// one work order at one a page: page 3 lies past it, so the list shows the last page, the first
		WorkOrderDetailsForm form = (WorkOrderDetailsForm) console.request(() -> "operator", "/workOrderDetailsAction.do"
				+ "?method=getWorkOrdersBySearch&sourcePage=activity&pid=" + id + "&pageSize=1&currentPageNo=3").attributes.get("workOrderDetailsForm");
		assertEquals(1, form.getTotalRecords());
		assertEquals(1, form.getWorkOrderDetails().size());
		assertEquals(id, form.getWorkOrderDetails().iterator().next().getWorkOrderNumber());
		// page 2 starts at the count itself, so it shows the last page too
		form = (WorkOrderDetailsForm) console.request(() -> "operator", "/workOrderDetailsAction.do"
				+ "?method=getWorkOrdersBySearch&sourcePage=activity&pid=" + id + "&pageSize=1&currentPageNo=2").attributes.get("workOrderDetailsForm");
		assertEquals(1, form.getWorkOrderDetails().size());
	}

	@Test
	public void keyAddedOnTheTemplatePageIsListed() throws Exception {
		String name = ingest("<node name='work'><transition to='end'/></node>", "work").getFullName();
		// a key names one template only
		String key = "key-" + System.nanoTime();
		ConsoleDriver.Result added = console.request(() -> "operator", "/viewselectorkeys.do?method=addSelectorKey",
				"templateName", name, "selectorKeyName", " " + key + " ");
		assertEquals("/workflow/viewtemplate.do?method=selectTemplateDetails&templateName=" + URLEncoder.encode(name, "UTF-8"), added.redirect);
		ConsoleDriver.Result page = console.request(() -> "operator", "/viewtemplate.do?method=selectTemplateDetails", "templateName", name);
		assertEquals("/pages/templateDetails.jsp", page.forward);
		assertEquals(Arrays.asList(key), ((WorkOrderTemplateForm) page.attributes.get("workOrderTemplateForm")).getSelectKeyList());
		TemplateSelectorKeyForm list = (TemplateSelectorKeyForm) console.request(() -> "operator",
				"/viewselectorkeys.do?method=getSelectorKeyDetails").attributes.get("templateSelectorKeyForm");
		assertTrue(list.getTemplateKeysList().stream().anyMatch(keys -> name.equals(keys.getTemplateName()) && key.equals(keys.getKeys())));
		// the same key on another template is refused with the template that holds it
		ConsoleDriver.Result refused = console.request(() -> "operator", "/viewselectorkeys.do?method=addSelectorKey",
				"templateName", ingest("<node name='work'><transition to='end'/></node>", "work").getFullName(), "selectorKeyName", key);
		assertEquals("/pages/selectorKeys.jsp", refused.forward);
		ActionMessage reason = (ActionMessage) ((ActionMessages) refused.attributes.get(Globals.ERROR_KEY)).get().next();
		assertEquals("The selector key could not be added: Key " + key + " is mapped to template " + name,
				MessageResources.getMessageResources("WorkFlowMessageResources").getMessage(reason.getKey(), reason.getValues()));
	}

	private static final String[] STATUSES = { "ACTIVE", "QUEUED", "PAUSED", "ERROR", "COMPLETED", "CANCELLED" };

	/**
	 * The dashboard's work-order counts, then the totals of the search lists that they link to.
	 */
	private static int[] counts() throws Exception {
		DashBoardForm dashboard = (DashBoardForm) console.request(() -> "operator", "/dashboardview.do?method=getDashBoard").attributes.get("dashBoardForm");
		int[] counts = { dashboard.getActive(), dashboard.getQueued(), dashboard.getPaused(), dashboard.getError(),
				dashboard.getStopped(), dashboard.getCancelled(), 0, 0, 0, 0, 0, 0 };
		for (int i = 0; i < STATUSES.length; i++) {
			counts[STATUSES.length + i] = ((WorkOrderDetailsForm) console.request(() -> "operator", "/workOrderDetailsAction.do"
					+ "?method=getWorkOrdersBySearch&sourcePage=dashBoard&status=" + STATUSES[i]).attributes.get("workOrderDetailsForm")).getTotalRecords();
		}
		return counts;
	}

	/**
	 * The number of messages that the details screen lists for the start task of the work order,
	 * once its task screen shows that task in the history.
	 */
	private static int startTaskMessages(long id) throws Exception {
		WorkOrderTaskForm start = null;
		for (long deadline = System.currentTimeMillis() + 30000; start == null && System.currentTimeMillis() < deadline; Thread.sleep(500)) {
			@SuppressWarnings("unchecked")
			List<WorkOrderTaskForm> history = (List<WorkOrderTaskForm>) console.request(() -> "operator",
					"/workOrderTask.do?method=getWorkOrderTask&workOrderNo=" + id).attributes.get("col");
			start = history == null ? null : history.stream().filter(task -> "start".equals(task.getTaskName())).findFirst().orElse(null);
		}
		ConsoleDriver.Result details = console.request(() -> "operator", "/workOrderTaskDetails.do?method=getWorkOrderTaskDetails&workOrderNo="
				+ id + "&historyTaskMessagesKey=" + start.getHistoryTaskMessagesKey());
		assertEquals("/pages/workOrderTaskDetails.jsp", details.forward);
		return ((WorkOrderTaskDetailsForm) details.attributes.get("workOrderTaskDetailsForm")).getWorkflowMessageLogs().size();
	}

	/**
	 * The work orders that the search page finds for the template filter, once the search index
	 * holds count of them.
	 */
	private static List<WorkOrderDetails> search(String value, int count) throws Exception {
		List<WorkOrderDetails> found = null;
		for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(500)) {
			ConsoleDriver.Result result;
			try {
				result = console.request(() -> "operator", "/workOrderSearch.do?method=getWorkOrdersBySearch",
						"sourcePage", "workOrderSearch", "searchData.workOrderTemplate", value);
			} catch (ServletException notIndexedYet) {
				continue;
			}
			WorkOrderDetailsForm form = (WorkOrderDetailsForm) result.attributes.get("workOrderDetailsForm");
			found = form == null ? null : new java.util.ArrayList<WorkOrderDetails>(form.getWorkOrderDetails());
			if (found != null && found.size() >= count) {
				return found;
			}
		}
		throw new AssertionError("the search found " + found);
	}

	/**
	 * Runs a work order of the template.
	 */
	private static long runToItsEnd(WorkflowTemplate template) throws Exception {
		IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
		WorkflowProcess process = factory.create(template, ProcessPriority.P10, new HashMap<String, Object>());
		ServiceRegistry.getDefault().lookup(IProcessManagerService.class).start(process.getRootToken());
		return process.getId();
	}

	/**
	 * Ingests a template with the given steps, the first of them after the start, through the
	 * template loader.
	 */
	private static WorkflowTemplate ingest(String nodes, String first) throws Exception {
		return ingestDefinition("console-search-" + System.nanoTime(),
				"<start-state name='start'><transition to='" + first + "'/></start-state>" + nodes);
	}

	private static WorkflowTemplate ingestDefinition(String name, String states) throws Exception {
		File jpdl = File.createTempFile(name, ".xml");
		Files.write(jpdl.toPath(), ("<process-definition name='" + name + "' version='1'>"
				+ states + "<end-state name='end'/></process-definition>").getBytes("UTF-8"));
		ServiceRegistry registry = ServiceRegistry.getDefault();
		registry.lookup(ITemplateLoaderService.class).runCompiler(jpdl, new FileReader(jpdl));
		WorkflowTemplate template = null;
		for (long deadline = System.currentTimeMillis() + 30000; template == null
				&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			template = registry.lookup(ITemplateService.class).getTemplateByName(name);
		}
		assertNotNull("the template was not ingested", template);
		return template;
	}
}
