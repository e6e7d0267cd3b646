package com.sysavio.workflow.exe.email;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.preferences.IUserPreferenceManager;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.util.ApplicationProperties;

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
 * Implementation of <code>AbstractTaskNotificationHandler</code> for resource group queued tasks. Recipients are
 * fetched from resource group after looking up stored resource group id from the current node.
 * Resource mail addresses will be fetched from resource details. If the current node is not associated with a
 * human resource group, an <code>ActionException</code> is thrown.
 *
 */

public class QueuedTaskNotificationHandler extends AbstractTaskNotificationHandler implements ActionHandler
{
    private static final long serialVersionUID = 4953463511357525626L;
    private static final Logger LOGGER = Logger.getLogger(QueuedTaskNotificationHandler.class);

    /** keeps reference to resource group during handler execution. */
    private ThreadLocal<ResourceGroup> resourceGroup = new ThreadLocal<ResourceGroup>();

    /**
     * The group is kept in a ThreadLocal, so one handler instance can run on several threads while
     * the overridden hooks still see their own group.
     */
    @Override
    public void execute(ExecutionContext executionContext) throws Exception
    {
        // Runs outside the try. A failing check throws ActionException to the caller and leaves
        // nothing to clear, since the group is stored last.
        setResourceGroup(executionContext);
        try
        {
            // internally-assigned tasks do not need notifications
            if (!getResourceGroup().isInternallyAcquired())
            {
                // Only groups not internally acquired get mail. Internally acquired groups end
                // here without any notification.
                super.execute(executionContext);
            }
        }
        finally
        {
            // Removed in finally so a pooled thread never carries this group into a later
            // execution.
            clearResourceGroup();
        }
    }

    @Override
    protected List<Address> getRecipients(ExecutionContext executionContext)
    {
        List<Address> addresses = new ArrayList<Address>();
        ResourceGroup group = getResourceGroup();

        // Users who opted out are skipped. An invalid connection string is logged and skipped
        // without stopping the other recipients.
        for (Resource resource : group.getResources())
        {
            try
            {
                if (isNotificationRequired(resource.getUserName()))
                {
                    // The resource's connection string is taken as its e-mail address.
                    Address addr = new InternetAddress(resource.getConnectionString());
                    addresses.add(addr);
                }
            }
            catch (AddressException e)
            {
                // just log the message
                // don't want to make this exception fatal

                LOGGER.warn("Cannot send queued task email notification to resource" + resource
                        + ", email address: " + resource.getConnectionString() + " is invalid.", e);
            }

        }
        return addresses;
    }

    /**
     * Determines whether email notification for a queued task is required for user.
     * Default is <code>true</code> whenever preference is not yet stored.
     * 
     * @param username User to check for.
     * 
     * @return Preference values as boolean.
     */
    private boolean isNotificationRequired(String username)
    {
        try
        {
            // Any runtime failure from the registry or preference manager is treated as "send".
            ServiceRegistry registry = ServiceRegistry.getDefault();
            IUserPreferenceManager manager = registry.lookup(IUserPreferenceManager.class);
            String value = manager.getUserPreference(username, EmailActionPreferences.EMAIL_FOR_QUEUED_TASK);
            // No stored or blank preference defaults to sending.
            if (value == null || value.trim().isEmpty())
            {
                return true;
            }

            // Only "true", in any case, keeps notifications on; "yes" or "1" turn them off.
            return Boolean.parseBoolean(value.trim());
        }
        catch (RuntimeException e)
        {
            // preference lookup failures don't prevent email sending
            return true;
        }

    }

    @Override
    protected String getSubject(ExecutionContext executionContext)
    {
        String subject = getBundle().getString("mail.queuedTask.subject");

        // {0} is the group name in the bundle pattern.
        return MessageFormat.format(subject, getResourceGroup().getName());
    }

    @Override
    protected String getBodyMessage(ExecutionContext executionContext)
    {
        String subject = getBundle().getString("mail.queuedTask.body");

        return MessageFormat.format(subject, getResourceGroup().getName());
    }

    @Override
    protected String getTaskURL(ExecutionContext executionContext)
    {
        String taskUrlPattern = null;
        try
        {
            // The base URL comes from application properties and the path pattern from the bundle.
            // A failure becomes ActionException, which execute logs without failing the action.
            taskUrlPattern = ApplicationProperties.getInstance().getProperty("UserTasks.URL")+
                    getBundle().getString("mail.queuedTask.url");

        }
        catch (Exception e)
        {
            throw new ActionException("Failed to read application property[UserTasks.URL].", e);
        }
        // Formatted as a string so MessageFormat applies no grouping, e.g. id 12345 stays "12345"
        // rather than "12,345".
        String groupId = Long.toString(getResourceGroup().getId());
        return MessageFormat.format(taskUrlPattern, groupId);
    }

    @Override
    protected String getProcessTaskDetails(ExecutionContext executionContext)
    {
        // The group line follows the node-name line from the default details.
        StringBuilder details = new StringBuilder(super.getProcessTaskDetails(executionContext));
        details.append(System.getProperty("line.separator"));
        String groupPattern = getBundle().getString("mail.queuedTask.details.groupName");
        String groupName = getResourceGroup().getName();
        details.append(MessageFormat.format(groupPattern, groupName));

        return details.toString();
    }

    @Override
    protected String getBodySignature(ExecutionContext executionContext)
    {
        // Null makes getBody omit the signature and its blank line.
        return null;
    }

    /**
     * Verifies that resource group associated with the current node and store it for processing.
     * 
     * @param executionContext Execution context to get current node from.
     */
    private void setResourceGroup(ExecutionContext executionContext)
    {
        // The cast requires a CustomToken; any other token type throws ClassCastException to the
        // caller.
        CustomToken token = (CustomToken) executionContext.getToken();
        Node node = token.getCurrentNode();
        String nodeName = node.getName() + " [" + node.getProcessDefinition().getName() + "]";

        if (!(node instanceof ResourceGroupAware))
        {
            String msg = "Cannot send queued task notification for node: "
                    + nodeName + ", no resource group associated with the node.";
            throw new ActionException(msg);
        }
        Long id = null;
        ResourceGroup group = null;
        try
        {
            // A failed id read or group lookup is wrapped with the node name and id for the log.
            id = ((ResourceGroupAware) node).getResourceGroupID();
            ResourceManagement service = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
            group = service.getResourceGroup(id);
        }
        catch (Exception e)
        {
            String msg = "Cannot send queued task notification for node: "
                    + nodeName + ", cannot find associated resource group[" + id + "].";
            throw new ActionException(msg, e);
        }

        // "04" is the system id of the human resource type
        if (!"04".equals(group.getResourceType().getSystemId()))
        {
            String msg = "Cannot send queued task notification for node: "
                    + nodeName +", associated resource group[" + id + "] is not of human type.";
            throw new ActionException(msg);
        }

        // Stored only after every check passes, so a rejected node never leaves a group on the
        // thread.
        resourceGroup.set(group);
    }

    /**
     * Removes reference to resource group.
     */
    private void clearResourceGroup()
    {
        this.resourceGroup.remove();
    }

    /**
     * Returns resource group attached to current thread.
     *
     * @return Resource group or <code>null</code>.
     */
    private ResourceGroup getResourceGroup()
    {
        // Null outside execute, as nothing is stored there.
        return resourceGroup.get();
    }
}
