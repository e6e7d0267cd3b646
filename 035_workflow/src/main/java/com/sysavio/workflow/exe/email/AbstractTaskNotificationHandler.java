package com.sysavio.workflow.exe.email;

import com.sysavio.workflow.core.ManualTaskNode;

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
 * Abstract notification handler for e-mail notification on manual tasks.
 */
public abstract class AbstractTaskNotificationHandler implements ActionHandler
{
    private static final long serialVersionUID = 1240947962013470907L;
    /**
     * Log4j logger shared by every subclass; the warnings below report under this class's name.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractTaskNotificationHandler.class);
    /** Bundle key of the JNDI name for the email service used to retrieve the mail session */
    protected static final String MAIL_SERVICE_KEY = "mail.service.jndi.name";

    /**
     * Mail failures never escape this method. Every exception is logged and the method returns
     * normally, so a mail problem does not stop the process.
     */
    @Override
    public void execute(ExecutionContext executionContext) throws Exception
    {
        // Declared outside the try so both catch blocks can name the recipients in their warning.
        String addressList = null;
        InitialContext context = null;

        try
        {
            // Recipients come first. With none, nothing else is done, not even the JNDI lookup, so
            // no mail service is needed when nobody is to be notified.
            List<Address> recipients = getRecipients(executionContext);
            if (recipients == null || recipients.isEmpty())
            {
                return;
            }

            if(recipients.size() == 1)
                addressList = " to " + recipients.get(0).toString();
            else
                addressList = " to " + recipients.toString();

            // Order matters: the session is looked up through this context, and the message is
            // built from that session.
            context = getInitialContext(executionContext);
            Session session = getMailSession(context, executionContext);
            Message message = createMessage(session, context, executionContext);

            // With no argument, JavaMail takes the sender from the session's defaults, not from
            // this handler.
            message.setFrom();
            // setRecipients needs a typed Address array, hence the typed empty array passed to
            // toArray.
            message.setRecipients(Message.RecipientType.TO, recipients.toArray(new Address[0]));
            message.setSubject(getSubject(executionContext));
            message.setText(getBody(executionContext));
            // Sending goes through an overridable hook so subclasses can change delivery. The
            // message is complete at this point.
            sendMessage(message, context, executionContext);
        }
        catch (NamingException e)
        {
            // Can happen when no mail service defined, only emit warning.
            LOGGER.warn("Failed to send email" + addressList + ": " + e.getLocalizedMessage());
        }
        catch (Throwable e)
        {
            // Catches everything else, including runtime errors from subclass hooks and a missing
            // bundle key. It logs the stack trace instead of failing the action.
            LOGGER.warn("Failed to send email" + addressList, e);
        }
        finally
        {
            if (context != null)
            {
                try
                {
                    context.close();
                }
                catch (NamingException e)
                {
                    LOGGER.warn("Failed to close naming context: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * <p>Creates the initial context.</p>
     * <p>This method has been create to allow customized initial context.</p>
     *
     * @param executionContext The jbpm execution context needed by the method to determine the initial context.
     * The default implementation does not use it but descendants may need it.
     *
     * @return The initial context. Cannot be <code>null</code>.
     * @throws NamingException If an exception is thrown by the JNDI initial context.
     */
    protected InitialContext getInitialContext(ExecutionContext executionContext) throws NamingException
    {
        // Uses the default JNDI environment of the running JVM. Subclasses override this to point
        // elsewhere.
        return new InitialContext();
    }

    /**
     * <p>Creates an empty <code>Message</code> for given <code>session</code>.</p>
     * <p>This method has been created to allow customisation of the message the method sends.</p>
     *
     * @param session The mail session used to construct the message.
     * @param initialContext The initial context used to lookup the mail session. Never <code>null</code>. This has
     * been provided in case descendants needs JNDI context to set properties on the message.
     * @param executionContext The jbpm execution context. Descendants may need it. Cannot be <code>null</code>.
     *
     * @return The empty message, by default a {@link MimeMessage}. Cannot be <code>null</code>.
     */
    protected Message createMessage(Session session, InitialContext initialContext, ExecutionContext executionContext)
    {
        // Returns an empty message. Sender, recipients, subject and text are set afterwards by
        // execute.
        return new MimeMessage(session);
    }

    /**
     * <p>Returns the mail session used to send e-mail.</p>
     *
     * @param initialContext The JNDI initial context to use to lookup for the mail service. Cannot be <code>
     * null</code>.
     *
     * @param executionContext The jbpm execution context. The default implementation does not use it.
     *
     * @return The <code>Session</code> to use to send e-mail message. Cannot be <code>null</code>.
     * @throws NamingException If an Name exception occurs, looking up the mail service.
     */
    protected Session getMailSession(InitialContext initialContext, ExecutionContext executionContext)
            throws NamingException
    {
        // The JNDI name is read from the bundle for the runtime class's package. A missing key
        // throws MissingResourceException, which execute logs as a failure.
        return (Session) initialContext.lookup(getBundle().getString(MAIL_SERVICE_KEY));
    }

    /**
     * <p>Returns the recipient of the e-mail to send. This is require and if it's <code>null</code> or empty, no
     * e-mail will be sent.</p>
     *
     * @param executionContext The jbpm execution context. When needed, so implementation requiring further variable to
     * return recipients, can access them.
     *
     * @return The list of addresses of the recipients of the e-mail to be sent.
     */
    protected abstract List<Address> getRecipients(ExecutionContext executionContext);

    /**
     * <p>Returns the subject of the e-mail.</p>
     *
     * @param executionContext The jbpm execution context. When needed, so implementation requiring further variable to
     * return recipients, can access them.
     *
     * @return The e-mail subject. Never <code>null</code> and on the subject line of the e-mail.
     */
    protected abstract String getSubject(ExecutionContext executionContext);

    /**
     * <p>Returns the body of the e-mail.</p>
     * <p>By default, the body of the e-mail is constructed with the {@link #getBodyMessage(ExecutionContext)},
     * the {@link #getTaskURL(ExecutionContext)}, the {@link #getTaskDetails(ExecutionContext)} and the
     * {@link #getBodySignature(ExecutionContext)}. Override this method to customize the body of your e-mail.</p>
     *
     * @param executionContext The jbpm execution context. When needed, so implementation requiring further variable to
     * return recipients, can access them.
     *
     * @return The body of the e-mail message.
     */
    protected String getBody(ExecutionContext executionContext)
    {
        // Layout: message, URL on the next line, then details and signature, each after a blank
        // line, and a final line separator.
        StringBuilder body = new StringBuilder();
        // Platform separator, so lines end in "\r\n" on Windows and "\n" elsewhere.
        String lineSeparator = System.getProperty("line.separator");

        // Message and URL are always present. Only the details and signature blocks are optional.
        body.append(getBodyMessage(executionContext));
        body.append(lineSeparator);
        body.append(getTaskURL(executionContext));

        String taskDetails = getTaskDetails(executionContext);
        // Details and their blank-line separator are left out together when the details are null
        // or empty.
        if(taskDetails != null && !taskDetails.isEmpty())
        {
            body.append(lineSeparator);
            body.append(lineSeparator);
            body.append(getTaskDetails(executionContext));
        }

        String signature = getBodySignature(executionContext);
        // Same for the signature: a null or empty signature adds no blank lines.
        if(signature != null && !signature.isEmpty())
        {
            body.append(lineSeparator);
            body.append(lineSeparator);
            body.append(signature);
        }
        // The body always ends with a line separator, even when no signature is present.
        body.append(lineSeparator);

        return body.toString();
    }

    /**
     * <p>Returns the message of the e-mail.</p>
     * <p>This is the message to be on top of the e-mail body.</p>
     *
     * @param executionContext The jbpm execution context. It can by used to resolve variable inside an e-mail.
     *
     * @return The message of the e-mail.
     */
    protected abstract String getBodyMessage(ExecutionContext executionContext);

    /**
     * <p>Returns the URL of the task.</p>
     *
     * @param executionContext The jbpm execution context. It can by used to resolve variable inside, i.e. when there is
     * something to turn into parameter of the URL.
     *
     * @return The URL of the task. Will be on the e-mail after the message of the e-mail.
     */
    protected abstract String getTaskURL(ExecutionContext executionContext);

    /**
     * <p>Returns the detailed information about the task.</p>
     * <p>Default implementation extracts the task process node name and the human readable value of the variable
     * available in the form (read variable). Override this method to change the output.</p>
     *
     * @param executionContext The jbpm execution context to retrieve information from.
     *
     * @return The task details. Never <code>null</code> and will be on the e-mail after the URL of the task.
     */
    protected String getTaskDetails(ExecutionContext executionContext)
    {
        String newLine = System.getProperty("line.separator");
        StringBuilder details = new StringBuilder();
        // Header text from the bundle. The process details begin with their own line separator, so
        // the task name starts on the next line.
        details.append(getBundle().getString("mail.task.details"));
        // Overriding getProcessTaskDetails changes this part without touching the header or the
        // variable list.
        details.append(getProcessTaskDetails(executionContext));

        String variableDetails = getVariableTaskDetails(executionContext);
        if(variableDetails != null && !variableDetails.isEmpty())
        {
            details.append(newLine);
            details.append(variableDetails);
        }

        return details.toString();
    }

    /**
     * <p>Returns JBPM task details. Default implementation returns the JBPM node name.
     * </p>
     * <p>This method is used by {@link #getTaskDetails(ExecutionContext)} to retrieve detailed information out of the
     * JBPM node. So, override this method instead of {@link #getTaskDetails(ExecutionContext)} when all that needed
     * is more information from JBPM node perspective without changing the way the formatting.</p>
     *
     * @param executionContext The execution context to retrieve information from. Never <code>null</code>.
     *
     * @return The information aimed at helping user tracking the task. Never <code>null</code>.
     */
    protected String getProcessTaskDetails(ExecutionContext executionContext)
    {
        StringBuilder details = new StringBuilder();
        // Leading separator keeps the task name off the header line.
        details.append(System.getProperty("line.separator"));
        String taskPattern = getBundle().getString("mail.task.details.taskName");
        // Name of the node the token currently sits on, not of any task definition.
        String taskName = executionContext.getToken().getNode().getName();
        // The bundle pattern receives the node name as {0}. Single quotes in the pattern must be
        // doubled to appear literally.
        details.append(MessageFormat.format(taskPattern, taskName));

        return details.toString();
    }

    /**
     * Returns form variable in relation with the task associated with the action. Default implementation extracts
     * value from readable form variables.
     *
     * @param executionContext The execution context to retrieve variables from. Never <code>null</code>.
     *
     * @return The list of human readable variables in the form. It is returned as string representation suitable for
     * inclusion in email message. Can be <code>null</code> or empty.
     */
    protected String getVariableTaskDetails(ExecutionContext executionContext)
    {
        Node node = executionContext.getToken().getNode();

        // Only ManualTaskNode carries task definitions. For other nodes, null makes getTaskDetails
        // drop the variable block.
        if (!(node instanceof ManualTaskNode))
        {
            return null;
        }
        ManualTaskNode manTaskNode = (ManualTaskNode) node;
        Set<?> tasks = manTaskNode.getTasks();

        if (tasks == null || tasks.isEmpty())
        {
            return null;
        }

        StringBuilder details = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        String pattern = getBundle().getString("mail.task.details.variable");

        boolean firstPassed = true;
        // Only the first task the set yields is used. With several tasks, which one depends on the
        // set's iteration order.
        Task task = (Task) tasks.iterator().next();
        List<?> varsAccesses = task.getTaskController().getVariableAccesses();

        for (Object varsAccessObj : varsAccesses)
        {
            VariableAccess var = (VariableAccess) varsAccessObj;
            // Write-only accesses are skipped; only variables the form can read are listed.
            if (var.isReadable())
            {
                // The mapped name is the label shown in the mail. The variable name is used to
                // fetch the value.
                String displayName = var.getMappedName();
                Object value = executionContext.getVariable(var.getVariableName());
                String stringValue = (value != null) ? value.toString() : null;

                // not rendering empty values
                if (stringValue != null && !stringValue.isEmpty())
                {
                    // A separator goes before every rendered entry except the first, so the block
                    // has no leading or trailing blank line.
                    if (firstPassed)
                    {
                        firstPassed = false;
                    }
                    else
                    {
                        details.append(newLine);
                    }
                    details.append(MessageFormat.format(pattern, displayName, stringValue));
                }
            }
        }

        // May be empty when no readable variable has a value. The caller treats empty like null.
        return details.toString();
    }

    /**
     * <p>Returns the signature of the e-mail.</p>
     *
     * @param executionContext The jbpm execution context. It can by used to resolve variable inside an e-mail.
     *
     * @return The signature of the e-mail. Can be <code>null</code> and when not <code>null</code> it will be at
     * the end of the e-mail.
     */
    protected abstract String getBodySignature(ExecutionContext executionContext);

    /**
     * <p>Sends the message prepared by the action.</p>
     * <p>Default implementation just send the message to the recipient.</p>
     *
     * @param message The message to be sent. At this point, recepients are set and content are set. Cannot be
     * <code>null</code>.
     * @param initialContext The initial context used to create the message. Never <code>null</code>.
     * @param executionContext The jbpm execution context. It can by used to resolve variable inside an e-mail. Never
     * <code>null</code>.
     *
     * @throws MessagingException If message cannot be sent.
     */
    protected void sendMessage(Message message, InitialContext initialContext, ExecutionContext executionContext)
            throws MessagingException
    {
        Transport.send(message);
        LOGGER.debug("Sent email to: " + Arrays.toString(message.getRecipients(Message.RecipientType.TO)));
    }

    /**
     * Return resource bundle matching subclass package.
     * @return Resource bundle matching implementation. Never <code>null</code>.
     */
    protected ResourceBundle getBundle()
    {
        // Derived from the runtime class, so a subclass in another package reads its own bundle,
        // e.g. "com.sysavio.workflow.exe.email.mail" for this package.
        String bundleBaseName = getClass().getPackage().getName();

        String bundleName = bundleBaseName + ".mail";
        return ResourceBundle.getBundle(bundleName);
    }
}
