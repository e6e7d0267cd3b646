/*
 * Sends an email about a manual task that a jBPM process has reached. execute takes the resource
 * that an earlier step stored as a transient token variable and refuses it unless its connection
 * type is EMAIL. It then finds the id of the open task instance at the current node and sends a
 * message whose body ends with a link to that task. Mail texts come from a resource bundle named
 * after this package, and the mail session is looked up through JNDI.
 */
package com.sysavio.workflow.exe.email;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.exe.ActionException;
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
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

public class TaskNotificationHandler implements ActionHandler {

	private static final long serialVersionUID = 808303070540099586L;

	private static final Logger logger = Logger.getLogger(TaskNotificationHandler.class);

	private static final String MAIL_SERVICE_KEY = "mail.service.jndi.name";

	/**
	 * Resolves to com.sysavio.workflow.exe.email.mail, so ResourceBundle loads mail.properties or
	 * a locale variant from this package. That bundle must hold mail.service.jndi.name,
	 * mail.subject, mail.task.url and mail.body.
	 */
	private static final String BUNDLE_NAME = new StringBuilder(TaskNotificationHandler.class.getPackage().getName())
			.append(".mail").toString();

	@Override
	public void execute(ExecutionContext ec) throws Exception {
		Resource resource = getResource(ec);
		// The connection string is used as the recipient address, so only EMAIL resources are
		// accepted; any other type fails the action before any lookup.
		if (resource.getResourceType().getConnectionType() != ResourceConnectionType.EMAIL) {
			throw new ActionException(new StringBuilder("Resource [").append(resource.getId())
					.append("] does not have an email address").toString());
		}
		WorkflowProcess process = (WorkflowProcess) ec.getProcessInstance();
		String processInstanceId = String.valueOf(process.getId());
		// This runs before the try block, so a missing open task throws ActionException out of
		// execute instead of being logged.
		String taskInstanceId = String.valueOf(getCurrentTaskInstanceId(ec));
		logger.info(new StringBuilder("[").append(processInstanceId).append("] got resource [")
				.append(resource.getId()).append("] ").append(resource.getName()).append(" (")
				.append(resource.getConnectionString()).append(")").toString());

		// Any failure from here on, such as a missing bundle key, a JNDI error or a bad address,
		// is only logged. execute then returns normally without the email being sent.
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
			InitialContext context = new InitialContext();
			Session session;
			try {
				session = (Session) context.lookup(bundle.getString(MAIL_SERVICE_KEY));
			} finally {
				// The JNDI context is closed right after the lookup, whether or not the lookup
				// succeeded.
				context.close();
			}

			Message message = new MimeMessage(session);
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(resource.getConnectionString()));
			message.setSubject(bundle.getString("mail.subject"));
			String url = new StringBuilder(String.valueOf(ApplicationProperties.getInstance().getProperty("application.url")))
					.append(bundle.getString("mail.task.url")).toString();
			// mail.task.url is appended to application.url and filled as a pattern: {0} becomes
			// the process instance id and {1} the task instance id. For example, ids 7 and 31 turn
			// a template ending ?pid={0}&tid={1} into ?pid=7&tid=31.
			url = MessageFormat.format(url,
					new Object[] { processInstanceId, taskInstanceId });
			message.setText(new StringBuilder(bundle.getString("mail.body"))
					.append(System.getProperty("line.separator")).append(url).toString());
			Transport.send(message);
			logger.debug(new StringBuilder("Sent email to ").append(resource.getConnectionString()).toString());
		} catch (Exception e) {
			logger.error(new StringBuilder("Failed to send email to ").append(resource.getConnectionString())
					.toString(), e);
		}
	}

	private Long getCurrentTaskInstanceId(ExecutionContext ec) {
		Long taskId = null;

		WorkflowProcess process = (WorkflowProcess) ec.getProcessInstance();

		TaskMgmtInstance tmi = process.getTaskMgmtInstance();

		Collection<TaskInstance> tasks = new ArrayList<TaskInstance>();
		// Gathers the unfinished tasks of every token of the process, then keeps the first one
		// that belongs to the node now executing and has not ended. If there are several matches,
		// only the first in token order is used.
		for (CustomToken token : process.findAllTokens()) {
			tasks.addAll(tmi.getUnfinishedTasks(token));
		}
		for (TaskInstance task : tasks) {
			if ((task.getTask().getTaskNode().equals(ec.getNode())) && (!task.hasEnded())) {
				taskId = task.getId();
				break;
			}
		}
		if (taskId == null) {
			throw new ActionException(new StringBuilder().append(process).append(" does not have a valid manual task")
					.toString());
		}

		return taskId;
	}

	protected Resource getResource(ExecutionContext context) {
		ContextInstance contextInstance = context.getProcessInstance().getContextInstance();
		Resource resource = (Resource) contextInstance.getTransientVariable(new StringBuilder("_resource_")
				.append(context.getToken().getId()).toString());
		if (resource == null)
			throw new ActionException(new StringBuilder().append(context.getToken()).append(", resource unavailable")
					.toString());
		return resource;
	}
}
