/*
 * Returns, for a named user, up to ten open workflow tasks linked to that user's resource records,
 * as a JSON collection. get looks up the Resource for the username and takes its ResourceUser
 * entries. getUserTasks maps each entry through function() to a UserTask, drops any that cannot be
 * built, sorts the rest by assigned time descending and keeps ten. Each mapping resolves the
 * process from the user's consumer key, the token from the user id, the first unended task
 * instance of the process and the resource group name, and gives null when any of them is missing.
 * writeCollection then calls back into getSerializer, which wraps each UserTask in a
 * TaskSerializer.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.CustomToken;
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
import org.jbpm.taskmgmt.exe.TaskInstance;

@SuppressWarnings("restriction")
public class TasksResource extends RestServiceBase implements ITasksResource {

    /**
     * Injected by JAX-RS; it is used when writing the collection and is also handed to each
     * TaskSerializer.
     */
    @Context
    UriInfo uri;

    private static final Logger logger = Logger.getLogger(TasksResource.class);

    @Override
    public Response get(HttpServletRequest servletRequest, Request request, int version, String username) {
        Response r = validateRequestHeader(version);
        if (r != null) {
            logger.error("Invalid API Version header: " + version);
            return r;
        }

        // Fixed window of start 0 and count 10 with full detail, because this request takes no
        // paging parameters.
        ListParameters listParameters = new ListParameters(0, 10, RepresentationDetail.FULL);
        Writer writer = new StringWriter();
        try {
            // A username with no resource gives 404; any exception from the lookups or the
            // serialization becomes a 500 carrying the exception message.
            Resource resource = getResource(username);
            if (resource == null)
                return RestExceptionUtil.createNotFoundResponse("No resource found for given user: " + username);

            List<UserTask> tasks = getUserTasks(getResourceUsers(resource));
            writeCollection(tasks, "tasks", writer, listParameters, uri);
            return ok(writer.toString());
        } catch (Exception e) {
            logger.error("Error occurred while processing the request.", e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    @Override
    protected IJSONSerializer getSerializer(Object object, JsonGenerator generator) {
        // Casts without checking, so writeCollection must only be given UserTask objects, as get
        // does.
        return new TaskSerializer((UserTask) object, generator, uri);
    }

    private List<UserTask> getUserTasks(Set<ResourceUser> users) {
        // transform is lazy, so the mapping function runs while the filtered view is copied into
        // the HashSet; null results from function() are dropped at that point.
        Collection<UserTask> tasks = Sets.newHashSet(Iterables.filter(Collections2.transform(users, function()),
                Predicates.notNull()));
        List<UserTask> list = new ArrayList<>(tasks);
        // Sorting comes before truncation, so the ten kept are those that sort first; with 14
        // tasks, the list is sorted and entries 0 to 9 remain.
        Collections.sort(list, assignedDateComparator());

        // subList returns a view backed by the sorted list rather than a separate list.
        return list.size() > 10 ? list.subList(0, 10) : list;
    }

    /**
     * Returns the first task instance, in the collection's iteration order, that has not ended;
     * null if there is none or the collection is null.
     */
    private TaskInstance getTaskInstance(WorkflowProcess process) {
        Collection<TaskInstance> taskInstances = process.getTaskMgmtInstance().getTaskInstances();
        if (taskInstances != null)
            for (TaskInstance t : taskInstances)
                if (!t.hasEnded())
                    return t;
        return null;
    }

    private IPersistenceService getService() {
        return (IPersistenceService) ServiceRegistry.getDefault().lookup(IPersistenceService.class);
    }

    private Set<ResourceUser> getResourceUsers(Resource resource) {
        return resource.getUsers();
    }

    @SuppressWarnings("unchecked")
    private ResourceManagement getResourceManagementService() {
        return (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
    }

    private Comparator<UserTask> assignedDateComparator() {
        return new Comparator<UserTask>() {
            @Override
            public int compare(UserTask o1, UserTask o2) {
                // Arguments are swapped to give descending order of the formatted assigned-time
                // strings, compared as text, so "b" sorts before "a".
                return o2.getAssignedDateTime().compareTo(o1.getAssignedDateTime());
            }
        };
    }

    private WorkflowProcess getProcess(ResourceUser user) {
        return getService().get(user.getResourceConsumerKey().getParentId());
    }

    /**
     * Fetches the process again through getProcess; apply has already checked that it is not null
     * before calling this.
     */
    private CustomToken getToken(ResourceUser user) {
        return getProcess(user).findToken(user.getId());
    }

    /**
     * A missing resource group shows up as FinderException and is turned into null, which makes
     * apply skip that user.
     */
    private String getResourceGroupName(ResourceUser user) {
        try {
            long resourceGroupID = user.getResourceGroupId();

            return getResourceManagementService().getResourceGroup(resourceGroupID).getName();
        } catch (FinderException e) {
            return null;
        }
    }

    private Resource getResource(String username) {
        Resource user = getResourceManagementService().getResourceByUser(username);
        if (user == null)
            return null;
        
        return user;
    }

    /**
     * The checks in apply run in order and stop at the first missing piece, so later lookups are
     * skipped for users whose process or token is absent.
     */
    Function<ResourceUser, UserTask> function() {
        return new Function<ResourceUser, UserTask>() {

            @Override
            public UserTask apply(ResourceUser user) {
                WorkflowProcess process = getProcess(user);
                if (process == null)
                    return null;

                CustomToken token = getToken(user);
                if (token == null)
                    return null;

                TaskInstance taskInstance = getTaskInstance(process);
                if (taskInstance == null)
                    return null;

                String groupName = getResourceGroupName(user);
                if (groupName == null)
                    return null;

                return new UserTask(token, taskInstance.getId(), process, groupName);
            }
        };
    }
}
