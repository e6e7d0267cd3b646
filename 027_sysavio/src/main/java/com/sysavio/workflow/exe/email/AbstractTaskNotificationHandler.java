package com.sysavio.workflow.exe.email;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.jbpm.context.def.VariableAccess;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.def.Task;

/**
 * Base class to handle notifications for tasks.  
 */
public abstract class AbstractTaskNotificationHandler implements ActionHandler {

    private static final long serialVersionUID = 1240947962013470907L;

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(AbstractTaskNotificationHandler.class));

    /**
     * Not serialized with the handler. After deserialization it is looked up again on first use.
     */
    private transient IEmailService emailService;

    /**
     * Any failure, including building recipients, subject or body, is caught and only logged, so a
     * mail problem never fails the process. If it happens before the recipients are known, the log
     * message ends with the text null.
     */
    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        String addressList = null;
        try {
            List<Address> recipients = getRecipients(executionContext);

            if (recipients == null || recipients.isEmpty()) {
                // no email notification
                return;
            }
            if (recipients.size() == 1) {
                addressList = " to " + recipients.get(0).toString();
            } else {
                addressList = " to " + recipients.toString();
            }
            getEmailService().send(recipients.toArray(new Address[recipients.size()]), getSubject(executionContext),
                    getBody(executionContext));
        } catch (Throwable e) {
            LOGGER.warn("Failed to send email" + addressList, e);
        }
    }

    protected InitialContext getInitialContext(ExecutionContext context) throws NamingException {
        return new InitialContext();
    }

    /**
     * Creates a mime message to be sent
     * 
     * @param session
     *            The session
     * @return The new message to be sent.
     */
    protected Message createMessage(Session session) {
        return new MimeMessage(session);
    }

    /**
     * Retrieves the recipients
     * 
     * @param context
     *            The execution context of the node
     * @return The recipients of the email message to be sent.
     */
    protected abstract List<Address> getRecipients(ExecutionContext context);

    /**
     * Retrieves the subject of the email to be sent.
     * 
     * @param context
     *            The execution context of the node
     * @return The subject of the email message.
     */
    protected abstract String getSubject(ExecutionContext context);

    /**
     * Retrieves the body of the email to be sent.
     * 
     * @param context
     *            The execution context of the node
     * @return The body content of the email message.
     */
    protected String getBody(ExecutionContext context) {
        // Layout: body message, line break, task info. Then details and signature, each preceded
        // by a blank line and each left out when null or empty. Then one trailing line break.
        StringBuilder body = new StringBuilder();
        String lineSeparator = System.getProperty("line.separator");
        body.append(getBodyMessage(context));
        body.append(lineSeparator);
        body.append(getTaskInfo(context));
        // task details
        String details = getTaskDetails(context);
        if (details != null && !details.isEmpty()) {
            body.append(lineSeparator);
            body.append(lineSeparator);
            body.append(details);
        }
        // signature
        String signature = getBodySignature(context);
        if (signature != null && !signature.isEmpty()) {
            body.append(lineSeparator);
            body.append(lineSeparator);
            body.append(signature);
        }
        body.append(lineSeparator);
        return body.toString();
    }

    /**
     * Retrieves the body message to be sent.
     * 
     * @param context
     *            The execution context of the node
     * @return The body message of the email message.
     */
    protected abstract String getBodyMessage(ExecutionContext context);

    /**
     * Retrieves the task info to be sent.
     * 
     * @param context
     *            The execution context of the node
     * @return The task info of the email message.
     */
    protected abstract String getTaskInfo(ExecutionContext context);

    /**
     * Retrieves the task details to be sent.
     * 
     * @param context
     *            The execution context of the node
     * @return The task details of the email message.
     */
    protected String getTaskDetails(ExecutionContext context) {
        String newLine = System.getProperty("line.separator");
        StringBuilder details = new StringBuilder();

        // Heading first. The process task details start with their own line separator, so the
        // heading stays on its own line.
        details.append(getBundle().getString("mail.task.details"));
        // process task info
    	details.append(getProcessTaskDetails(context));
    	// variable task details
    	String variableDetails = getVariableTaskDetails(context);
    	if(variableDetails != null && !variableDetails.isEmpty()) {
            details.append(newLine);
    		details.append(variableDetails);
    	}
    	
    	return details.toString();
    }
    
    /**
     * Retrieves the process task details to be sent.
     * @param context
     */
    protected String getProcessTaskDetails(ExecutionContext context) {
    	StringBuilder details = new StringBuilder();
        details.append(System.getProperty("line.separator"));
        String taskPattern = getBundle().getString("mail.task.details.taskName");
        String taskName = context.getToken().getNode().getName();
        details.append(MessageFormat.format(taskPattern, taskName));
    	
    	return details.toString();
    }
    
    /**
     * Retrieves the process variable task details to be sent.
     * @param context
     */
    protected String getVariableTaskDetails(ExecutionContext context) {
    	// get first task
    	Node currentNode = context.getToken().getNode();
    	// Only manual task nodes carry tasks with variable mappings. Other nodes add no variable
    	// section.
    	if(!(currentNode instanceof ManualTaskNode)) {
    		return null;
    	}
    	ManualTaskNode manualTaskNode = (ManualTaskNode)currentNode;
        Set<?> tasks = manualTaskNode.getTasks();
        if(tasks == null || tasks.isEmpty()) {
        	return null;
        }
        
        StringBuilder details = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        String pattern = getBundle().getString("mail.task.details.variable");
        boolean first = true;
        
        // Only the first task the set's iterator returns is read. Variable accesses of any other
        // task are not shown.
        Task task = (Task)tasks.iterator().next();
        List<?> variableAccesses = task.getTaskController().getVariableAccesses();
        for(Object variableAccessObject : variableAccesses) {
        	VariableAccess variableAccess = (VariableAccess)variableAccessObject;
        	// Only readable accesses are listed, labelled by their mapped name. Variables that are
        	// null or whose text is empty are skipped.
        	if(variableAccess.isReadable()) {
        		String displayName = variableAccess.getMappedName();
        		Object value = context.getVariable(variableAccess.getVariableName());
        		String valueString = value != null ? value.toString() : null;
        		if(valueString != null && !valueString.isEmpty()) {
        			// A line break goes before every entry except the first, so the section has no
        			// leading or trailing blank line.
        			if(first) {
        				first = false;
        			} else {
        	            details.append(newLine);	
        			}
        	        
                    // The pattern receives {0} as the display name and {1} as the value text.
                    details.append(MessageFormat.format(pattern, displayName, valueString));
        		}
        	}
        }
        
        return details.toString();
    }
    
    /**
     * Retrieves the signature of the email to be sent.
     * 
     * @param context
     *            The execution context of the node
     * @return The signature of the email message.
     */
    protected abstract String getBodySignature(ExecutionContext context);

    protected void sendMessage(Message message) throws MessagingException {
        Transport.send(message);
        LOGGER.debug("Sent email to: " + Arrays.toString(message.getRecipients(MimeMessage.RecipientType.TO)));
    }

    /**
     * Retrieves the properties file for the same package of the concrete class.
     * 
     * @return the properties
     */
    protected ResourceBundle getBundle() {
        // Resolved from the runtime class's package, e.g. a subclass in com.a.b loads the bundle
        // "com.a.b.mail". A subclass in another package needs its own bundle there.
        String bundleName = getClass().getPackage().getName() + ".mail";
        return ResourceBundle.getBundle(bundleName);
    }

    /**
     * Gets the email service
     * 
     * @return the emailService
     */
    private IEmailService getEmailService() {
        // Looked up lazily on first use. A service passed to the setter beforehand is used
        // instead.
        if (emailService == null) {
            emailService = ServiceRegistry.getDefault().lookup(IEmailService.class);
        }
        return emailService;
    }
    
    /**
     * Sets the email service.
     *
     * @param emailService the emailService to set
     */
    public void setEmailService(IEmailService emailService) {
		this.emailService = emailService;
	}
}
