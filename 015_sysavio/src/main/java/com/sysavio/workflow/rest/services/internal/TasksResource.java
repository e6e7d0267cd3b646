/*
 * Returns the open workflow tasks of one user as a JSON list. The get handler checks the API
 * version header, resolves the user's resource, and runs each of that resource's users through
 * function(), which yields a UserTask or null. Nulls are dropped, and the rest are sorted newest
 * first and cut to ten, then written with writeCollection, for which getSerializer supplies a
 * TaskSerializer. To build a task it reads the process through the persistence service. When that
 * process has no unended task instance, it evicts the process from the process cache, reloads it,
 * stamps the token's entry time and caches it again.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.rest.services.ITasksResource;
import com.sysavio.workflow.rest.services.RestServiceBase;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.RestExceptionUtil;
import com.sysavio.workflow.rest.util.TaskSerializer;
import com.sysavio.workflow.web.util.ServiceLookup;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class TasksResource extends RestServiceBase implements ITasksResource {

	@Context
	UriInfo uri;

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(TasksResource.class));

	@Override
	public Response get(HttpServletRequest servletRequest,
			Request request,
			int apiVersion,
			String user) {

		//Validate request header
		Response response = validateRequestHeader(apiVersion);
		if (response != null) {
			logger.error("Invalid API Version header: " + apiVersion);
			return response;
		}

		// Fixed paging of start 0 and count 10 with full detail, in line with the ten-task cap
		// applied in getUserTasks.
		ListParameters parameters = new ListParameters(0, 10, RepresentationDetail.FULL);
		Writer writer = new StringWriter();

		try {
			//Obtain the resource of the user from resource management
			Resource resource = getResource(user);
			if (null == resource) {
				return RestExceptionUtil.createNotFoundResponse("No resource found for given user: " + user);
			}
			List<UserTask> userTasks = getUserTasks(getResourceUsers(resource));
			writeCollection(userTasks, "tasks", writer, parameters, uri);
			return ok(writer.toString());

		} catch (Exception e) {
			// Any failure while building tasks, including service lookups and runtime exceptions,
			// becomes a 500 carrying the exception message.
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}

	}//get method

	@Override
	protected IJSONSerializer getSerializer(Object object, JsonGenerator generator) {
		return new TaskSerializer((UserTask) object, generator, uri);
	}

	private List<UserTask> getUserTasks(Set<ResourceUser> users) {
		// Collections2.transform is a lazy view, so function() runs for each user only when
		// Sets.newHashSet iterates the filtered view; users whose task cannot be built map to null
		// and are removed here. UserTask does not override equals, so the set keeps every non-null
		// task.
		Collection<UserTask> tasks = Sets.newHashSet(Iterables.filter(Collections2.transform(users, function()),
				Predicates.notNull()));
		List<UserTask> filteredTaskList = new ArrayList<UserTask>(tasks);
		Collections.sort(filteredTaskList, assignedDateComparator());
		// Keeps the ten newest: with 15 tasks the list is cut to indexes 0 to 9, and with 10 or
		// fewer it is returned whole.
		return (filteredTaskList.size() > 10) ? filteredTaskList.subList(0, 10) : filteredTaskList;
	}

	/**
	 * Returns the first task instance, in the collection's iteration order, that has not ended;
	 * null when the collection is null or every instance has ended.
	 */
	private TaskInstance getTaskInstance(WorkflowProcess process) {
		Collection<TaskInstance> taskInstances = process.getTaskMgmtInstance().getTaskInstances();

		if (taskInstances != null) {
			for (TaskInstance t : taskInstances) {
				if (!t.hasEnded()) {
					return t;
				}
			}
		}

		return null;
	}

	private IPersistenceService getService() {
		return ServiceRegistry.getDefault().lookup(IPersistenceService.class);
	}

	private Set<ResourceUser> getResourceUsers(Resource resource) {
		return resource.getUsers();
	}

	private ResourceManagement getResourceManagementService() {

		return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	}

	/**
	 * Compares the formatted assignedDateTime strings with the operands swapped, so the greater
	 * string comes first.
	 */
	private Comparator<UserTask> assignedDateComparator() {
		return new Comparator<UserTask>() {
			@Override
			public int compare(UserTask o1, UserTask o2) {
				//Sort descending

				return o2.getAssignedDateTime().compareTo(o1.getAssignedDateTime());
			}
		};
	}

	private WorkflowProcess getProcess(ResourceUser user) {
		@SuppressWarnings("unchecked")
		long processId = user.getResourceConsumerKey().getParentId();
		// The process id is the parent id of the user's resource consumer key.
		WorkflowProcess process = getService().get(processId);
		TaskInstance taskInstance = getTaskInstance(process);
		// With no unended task instance, the process is evicted from the cache and read again, and
		// the reloaded copy is what the caller gets; function() then checks it for a task instance
		// again and skips the user if there is still none.
		if (taskInstance == null) {
			//no open task instance: reload the process and re-cache it
			WorkflowProcessCache cache = ServiceLookup.findProcessCacheService();
			cache.uncache(processId);
			process = getService().get(processId);
			CustomToken token = process.findToken(user.getId());
			// Only an unset entry time is filled in with now, so an existing one is kept; UserTask
			// derives its assigned time from this value.
			if (token != null && token.getNodeEnter() == null) {
				token.setNodeEnter(new Date());
			}
			cache.cache(processId, process);
		}
		return process;
	}

	/**
	 * A FinderException for the user's resource group yields null, which makes function() skip the
	 * user.
	 */
	private String getResourceGroupName(ResourceUser user) {
		try {
			long resourceGroupID = user.getResourceGroupId();
			return getResourceManagementService().getResourceGroup(resourceGroupID).getName();
		} catch (FinderException e) {
			return null;
		}

	}

	private Resource getResource(String user) {
		Resource resource = getResourceManagementService().getResourceByUser(user);
		return resource == null ? null : resource;
	}

	/**
	 * Maps one resource user to a UserTask, returning null at the first missing piece: no process,
	 * no token for the user's id, no unended task instance, or no resource group name.
	 */
	Function<ResourceUser, UserTask> function() {
		return new Function<ResourceUser, UserTask>() {
			@Override
			public UserTask apply(ResourceUser user) {
				//Get the process of the resource consumer related to the resource user
				WorkflowProcess process = getProcess(user);
				if (process == null) {
					return null;
				}
				CustomToken token = process.findToken(user.getId());
				if (token == null) {
					return null;
				}
				TaskInstance taskInstance = getTaskInstance(process);
				if (taskInstance == null) {
					return null;
				}
				String groupName = getResourceGroupName(user);
				if (groupName == null) {
					return null;
				}
				return new UserTask(token, taskInstance.getId(), process, groupName);
			}
		};
	}

}
