/*
 * Sends the e-mail notification for a manual task to the resource held for the current token.
 * execute first rejects a resource whose type is not EMAIL and then hands over to the inherited
 * execute. The overridden hooks supply the pieces of the mail: the recipient list, subject, body,
 * task link and signature. Both the resource and the task assigner come from transient process
 * variables keyed by the current token id. The recipient list is empty, so no one is addressed,
 * when the assignee is the assigner or their preference turns notifications off.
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * Sends an e-mail notification to the resource assigned to a manual task.
 * <p>
 * The resource must have an e-mail connection type. No notification is sent
 * when the assignee is the one who assigned the task, or when the assignee has
 * turned off the <code>sendAssignedTaskNotification</code> preference.
 */
public class TaskNotificationHandler extends AbstractTaskNotificationHandler
      implements ActionHandler {
   private static final long serialVersionUID = 808303070540099586L;

   private static final Logger LOGGER = Logger
         .getLogger(TaskNotificationHandler.class);

   /**
    * Filled lazily from the service registry on first use, or supplied up front through
    * setUserPreferenceManager.
    */
   private IUserPreferenceManager userPreferenceManager;

   /*
    * (non-Javadoc)
    *
    * @see
    * org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.ExecutionContext
    * )
    */
   @Override
   public void execute(ExecutionContext ec) throws Exception {
      // getResource throws an ActionException when no resource was stored for this token, so the
      // connection type check below always has a resource to inspect.
      Resource resource = getResource(ec);
      if (resource.getResourceType().getConnectionType() != ResourceConnectionType.EMAIL) {
         throw new ActionException("Resource [" + resource.getId()
               + "] does not have an email " + "address");
      }
      String id = String.valueOf(((WorkflowProcess) ec.getProcessInstance())
            .getId());
      LOGGER.info("[" + id + "] got resource [" + resource.getId() + "] "
            + resource.getName() + " (" + resource.getConnectionString() + ")");
      // The inherited notification runs only after the connection type check has passed, so a
      // non-e-mail resource fails before any mail work starts.
      super.execute(ec);
   }

   /**
    * Collects the unfinished tasks of every token in the process and returns the id of the first
    * one whose task node is the node now executing and which has not ended.
    */
   private Long getCurrentTaskInstanceId(ExecutionContext ec) {
      Long taskId = null;
      WorkflowProcess process = (WorkflowProcess) ec.getProcessInstance();
      TaskMgmtInstance tmi = process.getTaskMgmtInstance();

      Collection<TaskInstance> tasks = new ArrayList<TaskInstance>();
      for (CustomToken token : process.findAllTokens()) {
         tasks.addAll(tmi.getUnfinishedTasks(token));
      }
      for (TaskInstance task : tasks) {
         if (task.getTask().getTaskNode().equals(ec.getNode())) {
            if (!task.hasEnded()) {
               taskId = task.getId();
               break;
            }
         }
      }

      // No matching task means the link cannot be built, so the action fails rather than sending a
      // mail with a broken link.
      if (taskId == null) {
         throw new ActionException(process + " does not have a valid "
               + "manual task");
      }
      return taskId;
   }

   /**
    * Looks up the resource stored in the transient variable of the current
    * token, so that the assigned person can be notified without depending on
    * individual nodes.
    */
   protected Resource getResource(ExecutionContext context) {
      ContextInstance c = context.getProcessInstance().getContextInstance();
      // The key is per token, so for token 42 the resource is read from "_resource_42".
      Resource resource = (Resource) c.getTransientVariable("_resource_"
            + context.getToken().getId());
      if (resource == null) {
         throw new ActionException(context.getToken()
               + ", resource unavailable");
      }
      return resource;
   }

   @Override
   protected List<Address> getRecipients(ExecutionContext context) {
      List<Address> recipients = new ArrayList<Address>();
      Resource resource = getResource(context);
      // When no notification is required the list stays empty rather than null.
      if (isNotificationRequired(resource.getUserName(), context)) {
         try {
            recipients.add(new InternetAddress(resource.getConnectionString()));
         } catch (AddressException e) {
            // A connection string that InternetAddress cannot parse stops the action, and the
            // parse error is kept as the cause.
            throw new ActionException("User " + resource.getUserName()
                  + " has invalid email address: "
                  + resource.getConnectionString(), e);
         }
      }
      return recipients;
   }

   private boolean isNotificationRequired(String userName,
         ExecutionContext context) {
      ContextInstance c = context.getProcessInstance().getContextInstance();
      // The assigner's user name is stored per token in the same way as the resource, for example
      // "_task_assigner_42".
      String variableName = "_task_assigner_" + context.getToken().getId();
      String taskAssigner = (String) c.getTransientVariable(variableName);
      // StringUtils.equals is null-safe, so a null user name with no recorded assigner also counts
      // as a match and suppresses the mail.
      if (StringUtils.equals(userName, taskAssigner)) {
         return false;
      }
      try {
         String value = getUserPreferenceManager().getUserPreference(userName,
               "sendAssignedTaskNotification");
         // A missing or blank preference means notifications stay on by default.
         if (!StringUtils.isNotBlank(value)) {
            return true;
         } else {
            // Only a case-insensitive "true" enables the mail, so a stored value such as "yes" or
            // "1" turns it off.
            return Boolean.parseBoolean(value.trim());
         }
      } catch (RuntimeException e) {
         // If the preference lookup fails at runtime, the user is notified anyway rather than the
         // action failing.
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

   /**
    * Builds the task URL from the UserTasks.URL application property and the
    * mail.task.url pattern, filled in with the current process id and the
    * current task instance id.
    */
   @Override
   protected String getTaskInfo(ExecutionContext context) {
      String pattern = null;
      try {
         pattern = ApplicationProperties.getInstance().getProperty(
               "UserTasks.URL")
               + getBundle().getString("mail.task.url");
      } catch (Exception e) {
         throw new ActionException(
               "Failed to read application property[UserTasks.URL].", e);
      }
      String id = String.valueOf(context.getProcessInstance().getId());
      String taskId = String.valueOf(getCurrentTaskInstanceId(context));
      // The ids are passed as strings so MessageFormat inserts them as they are; a Long of 12345
      // would otherwise be formatted with a grouping separator as "12,345".
      return MessageFormat.format(pattern, id, taskId);
   }

   @Override
   protected String getBodySignature(ExecutionContext context) {
      // Returning null gives the mail no signature of its own.
      return null;
   }

   private IUserPreferenceManager getUserPreferenceManager() {
      if (userPreferenceManager == null) {
         userPreferenceManager = ServiceRegistry
               .getDefault().lookup(IUserPreferenceManager.class);
      }
      return userPreferenceManager;
   }

   /**
    * Supplying a manager here means the service registry is never consulted.
    */
   protected void setUserPreferenceManager(
         IUserPreferenceManager userPreferenceManager) {
      this.userPreferenceManager = userPreferenceManager;
   }
}
