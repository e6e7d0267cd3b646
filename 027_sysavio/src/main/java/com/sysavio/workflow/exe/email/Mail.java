package com.sysavio.workflow.exe.email;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * A simple handler to enable the email functionality in JPDL.
 * 
 */
public class Mail implements ActionHandler {

	/** The serial version UID to satisfy the Serializable interface **/
	private static final long serialVersionUID = 1L;

	/** The name of the email properties file **/
	private static final String MAIL_PROPERTIES_NAME = "mail.properties";

	// Class logger.
	private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(Mail.class));

	/** The e-mail recipients. **/
	private String to;
	/** The e-mail subject text. **/
	private String subject;
	/** The e-mail body text. **/
	private String text;
	/** The e-mail attachment. **/
	private String attachment;

	/** Hold ref to the current execution context to access instance data **/
	private ExecutionContext executionContext;

	// service for sending message
	private IEmailService emailService;
	
	/**
	 * Create an instance of Mail
	 */
	public Mail() {
	}

	/**
	 * Argument order puts attachment before text, unlike the field order.
	 */
	public Mail(String to, String subject, String attachment, String text) {
		this.to = to;
		this.subject = subject;
		this.text = text;
		this.attachment = attachment;
	}

	public List<String> getRecipients() {
		List<String> recipients = new ArrayList<String>();
		if (to != null) {
			String resolvedTo = evaluate(to);
			recipients.addAll(tokenize(resolvedTo, ":;"));
		}
		return recipients;
	}
	
	public List<String> getAttachments() {
		String attachmentsEval = evaluate(attachment);
		
		// Attachments are split on ';' or ','. A null attachment gives an empty list.
		List<String> attachments = tokenize(attachmentsEval, ";,");
		return attachments;
	}

	public String getSubject() {
		if(subject == null) {
			return null;
		}
		
		return evaluate(subject);
	}

	public String getText() {
		if(text == null) {
			return null;
		}
		
		return evaluate(text);
	}

	/**
	 * Will send an e-mail.
	 * 
	 * @param executionContext
	 *            Execution context.
	 */
	@Override
	public void execute(ExecutionContext executionContext) {
		// Stored first because evaluate reads this field when the getters below resolve their
		// expressions.
		this.executionContext = executionContext;
		send(getRecipients(), getSubject(), getText(), getAttachments());
	}

	protected void send(List<String> recipients, String subject, String text, List<String> attachments) {
		if (recipients == null || recipients.isEmpty()) {
			// no email notification
			return;
		}
		// Computed before the try so the failure log can name the recipients.
		String addresses = getAddresses(recipients);
		try {
			Session session = getEmailService().getSession();
            // With no session, the exception is caught below and logged, and nothing is sent.
            if(session == null){
                throw new MessagingException("cannot send email, not session available");
            }
			MimeMessage message = new MimeMessage(session);
			// With no argument, the sender comes from the session's mail.from property.
			message.setFrom();
			for (String recipient : recipients) {
				// One invalid address aborts the whole message through the catch below.
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			}
			if (subject != null) {
				message.setSubject(subject);
			}

			// Create a multi-part to combine the parts
			Multipart multipart = new MimeMultipart();

			// Create the text message part
			if (text != null) {
				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setText(text);
				multipart.addBodyPart(messageBodyPart);
			}

			// Part attachments
			for(String filePath: attachments) {
				// Blank paths are skipped. The file is read only when the message is sent, so a
				// missing file makes the whole send fail and be logged.
				if(!filePath.trim().isEmpty()) {
					File file = new File(filePath);
		
					BodyPart fileBodyPart = new MimeBodyPart();
					DataSource source = new FileDataSource(file);
					fileBodyPart.setDataHandler(new DataHandler(source));
					// The attachment is named after the last path segment only.
					fileBodyPart.setFileName(file.getName());
					multipart.addBodyPart(fileBodyPart);				
				}
			}
			
			// Put parts in message
			message.setContent(multipart);
			message.setSentDate(new Date());
			
			Transport.send(message);
			LOGGER.debug("Sent email to " + recipients + ", subject: " + subject + ", attachments: " + attachments + ", body: " + text);
		} catch (Throwable e) {
			LOGGER.warn(executionContext.getToken() + ", failed to send email to " + addresses, e);
		}
	}

	protected String getAddresses(List<String> recipients) {
		if (recipients.size() == 1) {
			return " to " + recipients.get(0).toString();
		} else {
			return " to " + recipients.toString();
		}
	}

	/**
	 * Tokenize a string into a list of strings.
	 * 
	 * @param text
	 *            The piece of text to tokenize.
	 * @param tokens
	 *            The token characters.
	 * @return List of strings.
	 */
	protected List<String> tokenize(String text, String tokens) {
		List<String> list = new ArrayList<String>();
		if (text == null) {
			return list;
		}
		// StringTokenizer skips empty tokens, e.g. "a;;b" gives [a, b]. Tokens are not trimmed, so
		// "a; b" gives "a" and " b".
		StringTokenizer tokenizer = new StringTokenizer(text, tokens);
		while (tokenizer.hasMoreTokens()) {
			list.add(tokenizer.nextToken());
		}
		return list;
	}

	/**
	 * Retrieves the properties for the mail server from the property file.
	 * 
	 * @return The properties for the mail server or empty instance if mail
	 *         properties file can't be loaded.
	 */
	@Deprecated
	protected Properties getMailServerProperties() {
		// A missing config folder or file yields empty properties. Any exception keeps whatever
		// was loaded so far.
		Properties properties = new Properties();
		try {
			String confFolder = ApplicationProperties.getInstance().getProperty("WorkflowApp.ConfigPath");
			File file = new File(confFolder, MAIL_PROPERTIES_NAME);
			InputStream mailServerStream = null;
			if (file.exists()) {
				mailServerStream = new FileInputStream(file);
				try {
					properties.load(mailServerStream);
				} finally {
					mailServerStream.close();
				}
			}
		} catch (Exception e) {
			// give up and return what has been loaded so far
		}
		return properties;
	}

	/**
	 * Evaluates any runtime expressions for properties. Uses process variables
	 * in finding values.
	 * 
	 * @return The value of the property
	 */
	protected String evaluate(String expression) {
		// The text is first tried as a process variable name. If the variable exists, its string
		// form is returned. Otherwise the text itself is returned, e.g. "Done" with no variable
		// "Done" gives "Done". Null or blank input comes back unchanged.
		Object result = expression;
		if (expression != null && !expression.trim().isEmpty()) {
			try {
				result = executionContext.getVariable(expression);
			} catch (Exception error) {
				// Can't be resolved; treated as static text.
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(expression + " is not a expression. Will consider it as static text.");
				}
			}
		}
		String resultStr = null;
		if(result != null) {
			resultStr = result.toString();
		} else {
			resultStr = expression;
		}
		return resultStr;
	}

	/**
	 * Retrieves the properties file for the same package of the concrete class.
	 * 
	 * @return the properties
	 */
	protected ResourceBundle getBundle() {
		// Resolved from the runtime class's package, e.g. "com.a.b.mail" for a subclass in
		// com.a.b.
		String bundleName = getClass().getPackage().getName() + ".mail";
		return ResourceBundle.getBundle(bundleName);
	}

    /**
     * Gets the email service
     * 
     * @return the emailService
     */
    private IEmailService getEmailService() {
        if (emailService == null) {
        	emailService = ServiceRegistry.getDefault().lookup(IEmailService.class);
        }
        return emailService;
    }
}
