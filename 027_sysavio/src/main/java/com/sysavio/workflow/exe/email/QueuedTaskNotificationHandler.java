/*
 * Sends an email about a task queued on a human resource group to the members of that group.
 * execute resolves the group from the current node into a per-thread holder and skips groups that
 * are internally acquired. Otherwise it runs the base class's send flow, whose recipient, subject,
 * body and details hooks all read that holder. Recipients are filtered by each user's
 * "sendQueuedTaskNotification" preference, and the holder is cleared after every run, including
 * runs where sending throws.
 */
package com.sysavio.workflow.exe.email;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.preferences.IUserPreferenceManager;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Notification handler for queued tasks.
 */
public class QueuedTaskNotificationHandler extends AbstractTaskNotificationHandler implements ActionHandler {

    private static final long serialVersionUID = 4953463511357525626L;

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(QueuedTaskNotificationHandler.class));

    /**
     * Held per thread so that concurrent executions of one shared handler instance each see only
     * their own group; setResourceGroup fills it and execute's finally block removes it.
     */
    private transient ThreadLocal<ResourceGroup> resourceGroup = new ThreadLocal<ResourceGroup>();

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        // Runs before the try, so an ActionException for a missing, unknown or non-human group
        // propagates to the caller instead of being logged as a failed send, and no holder value
        // exists yet to clear.
        setResourceGroup(executionContext);
        try {
            if (getResourceGroup().isInternallyAcquired()) {
                return;
            }
            super.execute(executionContext);
        } finally {
            // Removing the value keeps a pooled thread from carrying this group into a later
            // execution of the handler.
            clearResourceGroup();
        }
    }

    @Override
    protected List<Address> getRecipients(ExecutionContext context) {
        List<Address> recipients = new ArrayList<Address>();
        ResourceGroup group = getResourceGroup();
        // Each resource's connection string is used as its email address; a malformed one is
        // logged and skipped, so the list can end up empty, in which case the base class sends
        // nothing.
        for (Resource resource : group.getResources()) {
            try {
                if (isNotificationRequired(resource.getUserName())) {
                    recipients.add(new InternetAddress(resource.getConnectionString()));
                }
            } catch (AddressException e) {
                LOGGER.warn("Cannot send queued task email notification to resource" + resource + ", email address: "
                        + resource.getConnectionString() + " is invalid.", e);
                continue;
            }
        }
        return recipients;
    }

    /**
     * Checks if email notification for queued task is required for user with name specified.
     * 
     * @param userName
     *            The user name of the resource.
     * @return true if email notification is required false otherwise.
     */
    private boolean isNotificationRequired(String userName) {
        // Defaults to notifying: a missing or blank preference, or a RuntimeException during the
        // lookup, yields true. A set value is parsed case-insensitively, so "TRUE" gives true
        // while "yes" or "1" gives false.
        try {
            ServiceRegistry registry = ServiceRegistry.getDefault();
            IUserPreferenceManager manager = registry.lookup(IUserPreferenceManager.class);
            String value = manager.getUserPreference(userName, "sendQueuedTaskNotification");
            if (value == null || value.trim().isEmpty()) {
                return true;
            }
            return Boolean.parseBoolean(value.trim());
        } catch (RuntimeException e) {
            return true;
        }
    }

    @Override
    protected String getSubject(ExecutionContext context) {
        // The group name fills placeholder {0} of the bundle pattern; for example, a pattern such
        // as "Task queued for {0}" with group "Editors" gives "Task queued for Editors".
        String subject = getBundle().getString("mail.queuedTask.subject");
        return MessageFormat.format(subject, getResourceGroup().getName());
    }

    @Override
    protected String getBodyMessage(ExecutionContext context) {
        String subject = getBundle().getString("mail.queuedTask.body");
        return MessageFormat.format(subject, getResourceGroup().getName());
    }

    @Override
    protected String getTaskInfo(ExecutionContext context) {
        // Adds no text, so in the base class's getBody the body message is followed only by line
        // separators before the task details.
        return "";
    }

    @Override
    protected String getProcessTaskDetails(ExecutionContext context) {
    	// Appends a group-name line after the base class's task-name line, so the details list the
    	// task and then the group, each preceded by a line separator.
    	StringBuilder details = new StringBuilder(super.getProcessTaskDetails(context));
        details.append(System.getProperty("line.separator"));
        String groupPattern = getBundle().getString("mail.queuedTask.details.groupName");
        String groupName = getResourceGroup().getName();
        details.append(MessageFormat.format(groupPattern, groupName));

    	return details.toString();
    }
    
    @Override
    protected String getBodySignature(ExecutionContext context) {
        // no signature
        return null;
    }

    /**
     * Called to set the inner resource group from token information etc.
     */
    private void setResourceGroup(ExecutionContext context) {
        // The cast expects the engine's tokens to be CustomToken instances; nodeName joins the
        // node and process definition names and is used only in the error messages.
        CustomToken token = (CustomToken) context.getToken();
        Node node = token.getCurrentNode();
        String nodeName = node.getName() + " [" + node.getProcessDefinition().getName() + "]";
        // retrieve the resource group using ID
        if (!(node instanceof ResourceGroupAware)) {
            String msg = "Cannot send queued task notification for node: " + nodeName
                    + ", no resource group associated with the node.";
            throw new ActionException(msg);
        }
        Long resourceGroupId = null;
        ResourceGroup group = null;
        try {
            resourceGroupId = ((ResourceGroupAware) node).getResourceGroupID();
            ResourceManagement service = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
            group = service.getResourceGroup(resourceGroupId);
        } catch (Exception e) {
            String msg = "Cannot send queued task notification for node: " + nodeName
                    + ", cannot find associated resource group[" + resourceGroupId + "].";
            throw new ActionException(msg, e);
        }
        // "04" is the system id of the human resource type
        if (!"04".equals(group.getResourceType().getSystemId())) {
            String msg = "Cannot send queued task notification for node: " + nodeName
                    + ", associated resource group[" + resourceGroupId + "] is not of human type.";
            throw new ActionException(msg);
        }
        // Reached only after every check has passed; until this point getResourceGroup returns
        // null on this thread.
        resourceGroup.set(group);
    }

    /**
     * Called to clean up the resource group thread local at end of execution of this handler.
     */
    private void clearResourceGroup() {
        resourceGroup.remove();
    }

    /**
     * Retrieves the inner private resource group.
     */
    private ResourceGroup getResourceGroup() {
        return resourceGroup.get();
    }
}
