/*
 * Emails a notification about a manual task to the resource held for the current token. execute
 * rejects resources that are not email connections, logs, then hands over to the parent handler's
 * execute. The overridden hooks here supply the recipients, subject, body, task link and a null
 * signature. The task link joins an application property with a bundle pattern, then fills in the
 * process id and the id of the open task at the current node.
 */
package com.sysavio.workflow.exe.email;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.preferences.IUserPreferenceManager;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.util.ApplicationProperties;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * <p>
 *  This action handler is used to send email notification for manual tasks
 *
 */
public class TaskNotificationHandler extends AbstractTaskNotificationHandler implements ActionHandler {
    /**
     * UID for serializable objects.
     */
    private static final long serialVersionUID = 808303070540099586L;
    
    private static final Logger LOGGER = Logger.getLogger(TaskNotificationHandler.class);
    
    public void execute(ExecutionContext ec) throws Exception {
        Resource resource = getResource(ec);
        // getResource already fails when no resource is stored, so this only checks that the
        // resource is an email connection before the parent's execute runs.
        if (resource.getResourceType().getConnectionType() != ResourceConnectionType.EMAIL) {
            throw new ActionException("Resource [" + resource.getId() + "] does not have an email address");
        }
        
        WorkflowProcess process = (WorkflowProcess)ec.getProcessInstance();
        String id = String.valueOf(process.getId());
        LOGGER.info("[" + id + "] got resource [" + resource.getId() + "] " + resource.getName() + " ("+resource.getConnectionString()+")");
        
        

        super.execute(ec);
    }

	/**
	 * Unfinished tasks are gathered across every token of the process, then the first one that
	 * sits at the current node and has not ended is taken, so with several matches the gathering
	 * order decides. No match raises an ActionException.
	 */
	private Long getCurrentTaskInstanceId(ExecutionContext ec) {
		Long taskId = null;
		WorkflowProcess process = (WorkflowProcess)ec.getProcessInstance();
        TaskMgmtInstance tmi = process.getTaskMgmtInstance();
        Collection<TaskInstance> tasks = new ArrayList<TaskInstance>();
        for (CustomToken token : process.findAllTokens()) {
            tasks.addAll(tmi.getUnfinishedTasks(token));
        }
        for (TaskInstance task : tasks) {
			if((task.getTask().getTaskNode().equals(ec.getNode()))
					&& (!task.hasEnded())) {
				taskId=task.getId();
				break;
			}
        }
        if(taskId==null) {
			throw new ActionException(process+" does not have a valid manual task");
        }
		return  taskId;
	}

	protected Resource getResource(ExecutionContext context) {
    	ContextInstance c = context.getProcessInstance().getContextInstance();
        // Stored as a transient variable named _resource_ plus the token id, for example
        // _resource_15 for token 15.
        Resource resource = (Resource) c.getTransientVariable("_resource_" + context.getToken().getId());
        if (resource == null) {
        	throw new ActionException(context.getToken() + ", resource unavailable");
        }
        return resource;
	}

	@Override
	protected List<Address> getRecipients(ExecutionContext context) {
		List<Address> recipients = new ArrayList<Address>();
		Resource resource = getResource(context);
		// When no notification is wanted the list stays empty rather than failing.
		if (isNotificationRequired(resource.getUserName(), context)) {
			try {
				recipients.add(new InternetAddress(resource.getConnectionString()));
			} catch (AddressException e) {
				throw new ActionException("User " + resource.getUserName() + " has invalid email address: " + resource
						.getConnectionString(), e);
			}
		}
		return recipients;
	}

    private boolean isNotificationRequired(String userName, ExecutionContext context) {
        ContextInstance c = context.getProcessInstance().getContextInstance();
        String variableName = "_task_assigner_" + context.getToken().getId();
        String taskAssigner = (String) c.getTransientVariable(variableName);
        // The assigner, stored under _task_assigner_ plus the token id, is not mailed about a task
        // they assigned.
        if(userName.equals(taskAssigner)) {
        	return false;
        }
        try {
        	ServiceRegistry registry = ServiceRegistry.getDefault();
        	IUserPreferenceManager manager = (IUserPreferenceManager) registry.lookup(IUserPreferenceManager.class);
        	String value = manager.getUserPreference(userName, "sendAssignedTaskNotification");
        	// A blank or missing preference means notify. Otherwise Boolean.parseBoolean decides,
        	// so only true in any case enables it, and yes or 1 disables it. A RuntimeException
        	// during the lookup also falls back to notifying.
        	if(value==null || value.trim().isEmpty()) {
        		return true;
        	}
        	return Boolean.parseBoolean(value.trim());
        } catch(RuntimeException e) {
        	return true;
        }
	}

	@Override
    protected String getSubject(ExecutionContext context) {
        return getBundle().getString("mail.subject");
    }

    @Override
    protected String getBodyMessage(ExecutionContext context) {
        return getBundle().getString("mail.body");
    }

    @Override
    protected String getTaskURL(ExecutionContext context) {
        String pattern = null;
        // Any failure reading the property or the bundle entry becomes an ActionException naming
        // the property.
        try {
            pattern = ApplicationProperties.getInstance().getProperty("UserTasks.URL")
                    + getBundle().getString("mail.task.url");
        } catch (Exception e) {
            throw new ActionException("Failed to read application property[UserTasks.URL].", e);
        }
    
        String id = String.valueOf(context.getProcessInstance().getId());
        String taskId = String.valueOf(getCurrentTaskInstanceId(context));
        // Both ids are passed as strings so MessageFormat inserts them unchanged at {0} and {1}. A
        // Long would get locale grouping, turning 12345 into 12,345 in an English locale.
        return MessageFormat.format(pattern, id, taskId);
    }

    @Override
    protected String getBodySignature(ExecutionContext context) {
        return null;
    }

}
