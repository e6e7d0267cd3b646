/*
 * Emails the resource assigned to the current token a link to the manual task waiting at the
 * current node. The resource must exist, it must have the EMAIL connection type and an unfinished
 * task must sit on this node, or ActionException is thrown before any mail work starts. After
 * that, the mail session is looked up in JNDI under a name taken from the mail resource bundle.
 * The same bundle supplies the subject, the body and the URL suffix that is appended to the
 * application.url property. A failure while building or sending the message is logged, not thrown,
 * so the process carries on.
 */
package com.sysavio.workflow.exe.email;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.util.ApplicationProperties;

import java.text.MessageFormat;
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

/**
 * Handles email notifications for tasks that are waiting for manual execution.
 * 
 */
public class TaskNotificationHandler implements ActionHandler {
  private static final long serialVersionUID = 808303070540099586L;
  private static final Logger logger = Logger.getLogger(TaskNotificationHandler.class);
  private static final String MAIL_SERVICE_KEY = "mail.service.jndi.name";
  /**
   * The bundle is looked up as "mail" inside this class's own package.
   */
  private static final String BUNDLE_NAME = TaskNotificationHandler.class.getPackage().getName() + ".mail";

  @Override
  public void execute(ExecutionContext ec) throws Exception {
    Resource resource = ResourceManager.getInstance().getResourceByToken(ec.getToken().getId());
    if (resource == null) {
      throw new ActionException("Token [" + ec.getToken().getId() + "] does not have a resource assigned");
    }
    // ensure resource is email
    if (resource.getResourceType().getConnectionType() != ResourceConnectionType.EMAIL) {
      throw new ActionException("Resource [" + resource.getId() + "] does not have an email address");
    }
    WorkflowProcess process = (WorkflowProcess) ec.getProcessInstance();
    String processId = String.valueOf(process.getId());
    // This is computed before the try, so a missing task fails the action instead of being
    // swallowed by the catch below.
    String taskId = String.valueOf(getCurrentTaskInstanceId(ec));
    logger.info("[" + processId + "] got resource [" + resource.getId() + "] " + resource.getName() + " ("
        + resource.getConnectionString() + ")");

    try {
      ResourceBundle rb = ResourceBundle.getBundle(BUNDLE_NAME);
      InitialContext context = new InitialContext();
      Session session;
      try {
        session = (Session) context.lookup(rb.getString(MAIL_SERVICE_KEY));
      } finally {
        // The naming context is closed even when the lookup throws.
        context.close();
      }

      Message message = new MimeMessage(session);
      message.setRecipient(Message.RecipientType.TO, new InternetAddress(resource.getConnectionString()));
      message.setSubject(rb.getString("mail.subject"));
      String taskUrl = ApplicationProperties.getInstance().getProperty("application.url")
          + rb.getString("mail.task.url");
      // The ids are already strings, so MessageFormat inserts them as they are, {0} as the process
      // id and {1} as the task id; passing the longs would apply number formatting, for example
      // turning 12345 into "12,345" in many locales.
      taskUrl = MessageFormat.format(taskUrl, processId, taskId);
      message.setText(rb.getString("mail.body") + System.getProperty("line.separator") + taskUrl);

      Transport.send(message);
      logger.debug("Sent email to " + resource.getConnectionString());
    } catch (Exception e) {
      logger.error("Failed to send email to " + resource.getConnectionString(), e);
    }
  }

  /**
   * Returns the id of the first unfinished task on the current token whose task node is the node now
   * executing. Throws ActionException when there is none.
   */
  private Long getCurrentTaskInstanceId(ExecutionContext ec) {
    Long taskId = null;
    WorkflowProcess process = (WorkflowProcess) ec.getProcessInstance();
    Collection<TaskInstance> tasks = process.getTaskMgmtInstance().getUnfinishedTasks(ec.getToken());
    for (TaskInstance t : tasks) {
      if (t.getTask().getTaskNode().equals(ec.getNode()) && !t.hasEnded()) {
        taskId = t.getId();
        break;
      }
    }

    if (taskId == null) {
      throw new ActionException(process + " does not have a valid manual task");
    }
    return taskId;
  }
}
