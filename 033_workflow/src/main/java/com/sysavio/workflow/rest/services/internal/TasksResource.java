/*
 * Serves one user's task list over REST. It resolves the user's resource, turns each of that
 * resource's users into a UserTask, and writes up to ten of them as a JSON collection. function()
 * maps each ResourceUser by looking up its workflow process, token, open task instance and
 * resource group name in turn, and yields null when any of them is missing. getUserTasks drops
 * those nulls, collapses duplicates through a HashSet, sorts newest-assigned first and trims the
 * list to ten. The inherited writeCollection then renders each entry through the TaskSerializer
 * returned by getSerializer.
 */
package com.sysavio.workflow.rest.services.internal;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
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

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerator;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class TasksResource extends RestServiceBase implements ITasksResource  {
	/**
	 * Injected request URI context, handed to writeCollection and to every TaskSerializer so they
	 * can build links.
	 */
	@Context UriInfo uri;
	private static final Logger logger = Logger.getLogger(TasksResource.class);

	@Override
	public Response get(HttpServletRequest servletRequest, Request request,
											int apiVersion, String user) {

		// A non-null result means the API version header was rejected; it is returned unchanged
		// before any lookup runs.
		Response apiVersionResponse = validateRequestHeader(apiVersion);
		  if  (apiVersionResponse != null) { 
			logger.error("Invalid API Version header: " + apiVersion); 
		    return apiVersionResponse; 
		  }	
		// A fixed first page of ten at full detail, which matches the ten-entry cap in
		// getUserTasks; no paging values are read from the request.
		ListParameters listParameters =
				new ListParameters(0, 10, RepresentationDetail.FULL);
		Writer writer = new StringWriter();
		try {
			Resource resource = getResource(user);
			// An unknown user gives a 404 rather than an empty list.
			if(resource == null)	{
				return RestExceptionUtil.createNotFoundResponse("No resource found for given user: "+user);
			}
			List<UserTask> tasks = getUserTasks(getResourceUsers(resource));
			writeCollection(tasks, "tasks", writer,listParameters, uri);
		    return ok(writer.toString());
		}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
		      return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());		
		}
		
	}

	@Override
	protected IJSONSerializer getSerializer(Object t, JsonGenerator generator) 
	{
	    // Called for each element that writeCollection writes; the cast requires every element to
	    // be a UserTask.
	    return new TaskSerializer((UserTask)t, generator, uri);	    
	}
	
	private List<UserTask> getUserTasks(Set<ResourceUser> resoureUsers) {
		Function<ResourceUser, UserTask> function = function();
		// Nulls from the mapping function are filtered out before the set is built, so a user with
		// no process, token, open task or group name adds nothing to the result.
		Collection<UserTask> tasks =  Sets.newHashSet(
									Iterables.filter(
									Collections2.transform(resoureUsers, function), Predicates.notNull()
							));
		List<UserTask> taskList = new ArrayList<UserTask>(tasks);
		// Sorting works on the list copy, because a HashSet keeps no order.
		Collections.sort(taskList, assignedDateComparator());
		// Keeps the ten newest entries; for example, 14 tasks yield entries 0 to 9 of the sorted
		// list, as a view backed by taskList.
		return taskList.size() > 10  ? taskList.subList(0, 10) : taskList;
	}

    /**
     * Returns the first task instance that has not ended, in the collection's iteration order, or
     * null when the collection is null or every instance has ended.
     */
    private TaskInstance getTaskInstance(WorkflowProcess process)    {
        Collection<TaskInstance> instances = process.getTaskMgmtInstance().getTaskInstances();
        if(instances == null)
            return null;

        for (TaskInstance t : instances) {
            if (!t.hasEnded()) {
                return t;
            }
        }
        return null;
    }

	private IPersistenceService getService() {
		return (IPersistenceService)ServiceRegistry.getDefault().lookup(IPersistenceService.class);
	}
	
	private Set<ResourceUser> getResourceUsers(Resource resource)	{
	    return resource.getUsers();
	}
	
	private ResourceManagement getResourceManagementService() {
		 return (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	}
	
    private Comparator<UserTask> assignedDateComparator() {
	    	return new Comparator<UserTask>() {
				public int compare(UserTask o1, UserTask o2) {
					// The arguments are swapped, so later assigned times sort first.
					return o2.getAssignedDateTime().compareTo(o1.getAssignedDateTime());
				}
			};
	}
    
    /**
     * The process is fetched by the parent id of the user's resource consumer key.
     */
    private WorkflowProcess getProcess(ResourceUser user){
        return getService().get(user.getResourceConsumerKey().getParentId());
    }
    
    private Token getToken(ResourceUser user){
        return getProcess(user).findToken(user.getId());
    }
    
    private String getResourceGroupName(ResourceUser user) {
    	try {
			long rgId = user.getResourceGroupId();
			return getResourceManagementService().getResourceGroup(rgId).getName();
		} catch (FinderException e) {
			return null;
		}
    }
    
    private  Resource getResource (String user) {
		Resource resource = getResourceManagementService().getResourceByUser(user);
		return resource == null ? null : resource;
	}

    /**
     * Each check returns null at the first missing piece, so later lookups are skipped; for
     * example, a user whose process has no open task instance never triggers a resource group
     * lookup.
     */
    Function<ResourceUser, UserTask> function() {
   	return new Function<ResourceUser, UserTask>() {
        		public UserTask apply(ResourceUser user) {
        			WorkflowProcess process = getProcess(user);
        			if(process == null)	{
        				return null;
        			}
        			Token token = getToken(user);
        			if(token == null)	{
        				return null;
        			}
        			TaskInstance taskInstance = getTaskInstance(process);
        			if(taskInstance == null)	{
        				return null;
        			}
        			String resourcegroupName = getResourceGroupName(user);
        			if(resourcegroupName ==null) {
        				return null;
        			}
        			return new UserTask(token,taskInstance.getId(), process, resourcegroupName);
        		}
    		};
   }
}
