package com.sysavio.workflow.exe.email;

import com.sysavio.workflow.core.graph.command.FailToken;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Action that mails a failure notice and then fails the token, whatever happened to the mail.
 */
public class EmailExceptionHandler implements ActionHandler
{
    private static final String BODY = "exception.mail.body";
    private static final String SUBJECT = "exception.mail.subject";

    /**
     * Comma-separated recipients. An entry starting with '$' names a process variable holding the
     * address.
     */
    private String email;
    private String subject;

    private static final String MAIL_SERVICE_KEY = "mail.service.jndi.name";
    private static final String BUNDLE_NAME = EmailExceptionHandler.class.getPackage().getName() + ".mail";
    private static final Logger LOGGER = Logger.getLogger(EmailExceptionHandler.class);
    private static final long serialVersionUID = 211838311322320212L;

    @Override
    public void execute(ExecutionContext executionContext) throws Exception
    {
        try
        {
            // With no email configured nothing is sent, but the token is still failed in the
            // finally block.
            if (email != null && email.length() > 0)
            {
                Message message = createMessage(executionContext);
                Transport.send(message);

                LOGGER.info(executionContext.getToken() + ", sent email to " + email);
            }
        }
        catch (NamingException e)
        {
            // Can happen when no mail service defined, only emit warning.
            LOGGER.warn(executionContext.getToken() + ", failed to send email to " + email + " - " +
                    e.getMessage());
        }
        catch (Throwable e)
        {
            LOGGER.warn(executionContext.getToken() + ", failed to send email to " + email, e);
        }
        finally
        {
            // In finally, so the token fails whether the mail was sent, skipped or failed with any
            // exception.
            new FailToken().execute(executionContext);
        }
    }

    /**
     * Create an e-mail message with the following fields: recipients, subject and body
     * 
     * @param executionContext
     * @return The message ready to be sent
     * @throws NamingException
     * @throws MessagingException
     */
    protected Message createMessage(ExecutionContext executionContext) throws NamingException, MessagingException
    {
        // The bundle name is fixed to this class's package, unlike the notification handlers,
        // which use the runtime class.
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

        InitialContext context = new InitialContext();
        Session session;
        try
        {
            session = (Session) context.lookup(bundle.getString(MAIL_SERVICE_KEY));
        }
        finally
        {
            context.close();
        }

        Message message = new MimeMessage(session);
        // Unparseable entries were already dropped. If all are dropped, the message has no TO
        // recipients and the send fails into the warning above.
        message.setRecipients(Message.RecipientType.TO, getEmailRecipients(executionContext).toArray(new Address[0]));
        message.setSubject(getEmailSubject(bundle));
        message.setText(getEmailBody(bundle, executionContext));
        return message;
    }

    /**
     * Convert the comma-separated list of recipients based on {@link #email} into an {@link Address} {@link List}. If
     * a recipient starts with '$' then it is considered a jbpm variable expression which will be evaluated against the
     * current context
     * 
     * @param executionContext
     * @return The list of recipients
     */
    protected List<Address> getEmailRecipients(ExecutionContext executionContext)
    {
        List<Address> addresses = new ArrayList<Address>();
        String[] recipients = email.split(",");

        for (int i = 0; i < recipients.length; i++)
        {
            String recipient = recipients[i].trim();

            if (recipient.startsWith("$"))
            {
                // Looks up the name after '$'. A non-String or missing value keeps the literal
                // "$admin" text, which is then parsed as an address.
                Object value = executionContext.getVariable(recipient.substring(1));

                if (value instanceof String)
                    recipient = (String) value;
            }

            // An address that fails to parse is left out with a warning. The other recipients
            // still get the mail.
            try
            {
                addresses.add(new InternetAddress(recipient));
                LOGGER.debug("Sending to " + recipient);
            }
            catch (AddressException e)
            {
                LOGGER.warn(executionContext.getToken() + ", skipping invalid email recipient '" + recipient + "' - " +
                        e.getMessage());
            }
        }

        return addresses;
    }

    protected String getEmailSubject(ResourceBundle bundle)
    {
        // A configured subject overrides the bundle default; an empty string counts as not
        // configured.
        if (subject != null && subject.length() > 0)
            return subject;

        return bundle.getString(SUBJECT);
    }

    /**
     * @param bundle The resource bundle to use for body default value. Cannot be <code>null</code>.
     * @param executionContext
     * 
     * @return The body built from the process definition name, process instance id and node name.
     */
    protected String getEmailBody(ResourceBundle bundle, ExecutionContext executionContext)
    {
        String processDefinitionName = executionContext.getProcessDefinition().getName();
        long procInstanceId = executionContext.getProcessInstance().getId();
        String nodeName = executionContext.getNode().getName();

        String pattern = bundle.getString(BODY);
        // {0} definition name, {1} instance id, {2} node name. MessageFormat formats the long id
        // with locale grouping, e.g. 12345 as "12,345" in English.
        return MessageFormat.format(pattern, processDefinitionName, procInstanceId, nodeName);
    }
}
