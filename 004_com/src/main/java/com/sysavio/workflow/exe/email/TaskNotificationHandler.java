package com.sysavio.workflow.exe.email;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.util.ApplicationProperties;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * An action handler that sends a notification email, containing a link to the
 * current manual task, to the email resource assigned to the token.
 * 
 * The mail session is looked up through JNDI on each execution. Failures to
 * send the email are logged and do not fail the execution.
 * 
 */
public class TaskNotificationHandler implements ActionHandler {
  private static final long serialVersionUID = 808303070540099586L;
  private static final Logger logger = Logger
      .getLogger(TaskNotificationHandler.class);
  private static final String MAIL_SERVICE_KEY = "mail.service.jndi.name";
  private static final String BUNDLE_NAME =
      TaskNotificationHandler.class.getPackage().getName() + ".mail";

  @Override
  public void execute(final ExecutionContext ec) throws Exception {
    // The resource assigned to this token. Its connection string is used as the recipient address.
    Resource resource =
        ResourceManager.getInstance().getResourceByToken(
            ec.getToken().getId());
    if (resource == null) {
      throw new ActionException("Token [" + ec.getToken().getId()
          + "] does not have a resource assigned");
    }

    // Only email resources are expected to carry an address in the connection string.
    if (resource.getResourceType().getConnectionType() != ResourceConnectionType.EMAIL) {
      throw new ActionException("Resource [" + resource.getId()
          + "] does not have an email address");
    }

    WorkflowProcess process = (WorkflowProcess) ec.getProcessInstance();
    final String id = String.valueOf(process.getId());
    // Resolved before the try block, so a missing manual task fails the execution instead of only
    // being logged.
    final String taskId = String.valueOf(getCurrentTaskInstanceId(ec));

    logger.info("[" + id + "] got resource [" + resource.getId() + "] "
        + resource.getName() + " (" + resource.getConnectionString() + ")");

    // From here on, failures are only logged; the execution carries on without the email.
    try {
      ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

      // get the mail session ref
      InitialContext context = new InitialContext();
      // The JNDI name of the mail session is read from the "mail" bundle in this package.
      Session session;
      try {
        session = (Session) context.lookup(bundle.getString(MAIL_SERVICE_KEY));
      } finally {
        context.close();
      }

      // construct the message
      Message message = new MimeMessage(session);
      message.setRecipient(Message.RecipientType.TO, new InternetAddress(
          resource.getConnectionString()));
      message.setSubject(bundle.getString("mail.subject"));

      // construct the url
      String appUrl =
          ApplicationProperties.getInstance().getProperty("application.url");
      String taskUrl = bundle.getString("mail.task.url");
      String url = appUrl + taskUrl;
      // The joined URL is a MessageFormat pattern: {0} is replaced by the process id and {1} by
      // the task instance id. For example, "...?p={0}&t={1}" with ids 12 and 345 gives
      // "...?p=12&t=345". Both are passed as strings, so no digit grouping is applied. A single
      // quote in the application URL acts as MessageFormat quoting.
      url = MessageFormat.format(url, id, taskId);
      message.setText(bundle.getString("mail.body")
          + System.getProperty("line.separator") + url);

      // send the message
      Transport.send(message);

      // log it
      logger.debug("Sent email to " + resource.getConnectionString());
    } catch (Exception e) {
      logger.error("Failed to send email to " + resource.getConnectionString(),
          e);
    }
  }

  /**
   * gets the id of the current task instance that the process is waiting for
   * this requires that this handler is associated with a node of a type that
   * instantiates a task
   * 
   * @param ec
   *          the execution context
   * @return the task instance id
   */
  private Long getCurrentTaskInstanceId(ExecutionContext ec) {
    Long taskId = null;

    WorkflowProcess process = (WorkflowProcess) ec.getProcessInstance();
    TaskMgmtInstance tmi = process.getTaskMgmtInstance();

    // Unfinished tasks are gathered from every token of the process, not only from the token
    // running this action.
    Collection<TaskInstance> tasks = new ArrayList<TaskInstance>();
    for (CustomToken token : process.findAllTokens()) {
      tasks.addAll(tmi.getUnfinishedTasks(token));
    }

    for (TaskInstance task : tasks) {
      // Matches on the node this action is attached to. If several tasks match, the first in
      // iteration order wins.
      if (task.getTask().getTaskNode().equals(ec.getNode())
          && !task.hasEnded()) {
        taskId = task.getId();
        break;
      }
    }

    // Reached outside the try block in execute, so this fails the execution.
    if (taskId == null) {
      throw new ActionException(process
          + " does not have a valid manual task");
    }

    return taskId;

  }

}
