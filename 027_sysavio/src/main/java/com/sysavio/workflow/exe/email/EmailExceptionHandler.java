package com.sysavio.workflow.exe.email;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.graph.command.FailToken;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Exception handler that can send an email
 * 
 */
public class EmailExceptionHandler implements ActionHandler {

    private static final String BODY = "exception.mail.body";
	private static final String SUBJECT = "exception.mail.subject";

	// Bundle properties.
    private static final String BUNDLE_NAME = EmailExceptionHandler.class.getPackage().getName() + ".mail";
    
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(EmailExceptionHandler.class));

    private static final long serialVersionUID = 211838311322320212L;

    private String email;
    private String subject;

    // service for sending message
    private IEmailService emailService;
    
    /**
     * FailToken runs in finally, so the token is failed whether the mail is skipped, sent or
     * fails. Mail errors are only logged.
     */
    @Override
    public void execute(ExecutionContext context) throws Exception {
        try {
            // use the configurable properties file to set the bundle
            if (StringUtils.isNotBlank(email)) {
                ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
                List<Address> emailRecipients = getEmailRecipients(context);
                getEmailService().send(emailRecipients.toArray(new Address[emailRecipients.size()]), getEmailSubject(bundle), getEmailBody(bundle, context));
                LOGGER.info(context.getToken() + ", sent email to " + email);
            }
        } catch (Throwable e) {
            LOGGER.warn(context.getToken() + ", failed to send email to " + email, e);
        } finally {
        	// delegate the handling to FailToken 
			new FailToken().execute(context);
        }
    }
    
    /**
     * Get email recipients.
     * 
     * @param context
     * @return
     */
    protected List<Address> getEmailRecipients(ExecutionContext context) {
    	// The email setting is comma-separated. An entry like "$owner" is replaced by the String
    	// variable "owner". If that variable is missing or not a String, the literal "$owner" is
    	// parsed instead. Invalid addresses are dropped with a warning, so the list may be empty.
    	List<Address> addresses = new ArrayList<Address>();
    	// split email string to get multiple emails
    	String[] recipients = email.split(",");
    	for(int i = 0; i < recipients.length; i++) {
            String recipient = recipients[i].trim();
            if (recipient.startsWith("$")) {
				Object value = context.getVariable(recipient.substring(1));
				if (value instanceof String) {
					recipient = (String) value;
				}
			}
            
            // create the address
            try {
            	InternetAddress address = new InternetAddress(recipient);
            	addresses.add(address);
            	LOGGER.debug("Sending to " + recipient);
            } catch(AddressException e) {
            	// skip this address if it is invalid
            	LOGGER.warn(context.getToken() + ", skipping invalid email recipient '" + recipient + "' - " + e.getMessage());
            }
    	}
        return addresses;
    }
    
    protected String getEmailSubject(ResourceBundle bundle) {
        // it takes the subject from resource bundle unless custom value exists
        if (subject != null && subject.length() > 0) {
        	return subject;
        }
        return bundle.getString(SUBJECT);
    }
    
    protected String getEmailBody(ResourceBundle bundle, ExecutionContext context) {
        String processDefinitionName = context.getProcessDefinition().getName();
        long processInstanceId = context.getProcessInstance().getId();
        String nodeName = context.getNode().getName();
        String body = bundle.getString(BODY);
        // The pattern receives {0} as the definition name, {1} as the instance id and {2} as the
        // node name. MessageFormat formats the id as a number, so 12345 may appear as "12,345"
        // depending on locale.
        return MessageFormat.format(body, processDefinitionName, processInstanceId, nodeName);
    }

    private IEmailService getEmailService() {
        if (emailService == null) {
        	emailService = ServiceRegistry.getDefault().lookup(IEmailService.class);
        }
        return emailService;
    }

    /**
     * Sets the email service.
     * 
     * @param emailService
     *            The email service to set
     */
    protected void setEmailService(IEmailService emailService) { 
    	this.emailService = emailService;
    }
}
