package com.sysavio.workflow.exe.email;

import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * <p>Implements a simple email sender to be used along with jbpm.</p>
 * <p>The mail session is created from the mail properties file if present, otherwise it is looked up through the
 * mail service configured in the application server.</p>
 */
public class Mail implements ActionHandler
{
    private static final long serialVersionUID = 1L;

    private static final String MAIL_PROPERTIES_NAME = "mail.properties";

    private static final String MAIL_SERVICE_KEY = "mail.service.jndi.name";

    private static final Logger LOGGER = Logger.getLogger(Mail.class);

    private String to;
    private String subject;
    private String text;
    private String attachment;

    /**
     * Set by execute and read by evaluate. Before execute, the lookup throws inside evaluate, so
     * the getters return their fields unevaluated.
     */
    private ExecutionContext executionContext;

    /**
     * <p>Creates empty action.</p>
     * <p>Used when configuring the action in JBPM process definition.</p>
     */
    public Mail()
    {
        super();
    }

    /**
     * <p>Creates action with values of the various properties of the action.</p>
     *
     * @param to The recipient(s). Use &quot;:&quot; or &quot;;&quot; to seperate several recipients.
     * @param subject The subject of the email. Can be <code>null</code>.
     * @param attachment The attachment(s) optionally delimited by &quot;;&quot; or &quot;,&quot;. Can be <code>
     * null</code>.
     * @param text The text of the email. Can be <code>null</code>.
     */
    public Mail(String to, String subject, String attachment, String text)
    {
        super();
        this.to = to;
        this.subject = subject;
        this.text = text;
        this.attachment = attachment;
    }

    /**
     * Constructs a collection of recipients based on the value of the <code>to</code> field. If emails are separated
     * by a colon or semi-colon then multiple emails are used otherwise it is just assumed to be a single email.
     *
     * @return a collection containing one ore more recipients or an empty collection if none defined.
     */
    public List<String> getRecipients()
    {
        List<String> recipients = new ArrayList<String>();
        String resolvedTo;

        if (to != null)
        {
            resolvedTo = evaluate(to);
            // Only ':' and ';' separate recipients here. A comma stays inside a token and then
            // fails address parsing.
            recipients.addAll(tokenize(resolvedTo, ":;"));
        }

        return recipients;
    }

    /**
     * Collect a list of attachments based on the value of the <code>attachments</code> field. If the attachment is
     * separated by a comma or semi-colon then multiple attachments are used otherwise it is assumed to be a single
     * attachment.
     *
     * @return a collection containing one or more attachments or an empty collection if none defined.
     */
    public List<String> getAttachments()
    {
        // A null field gives null from evaluate and an empty list from tokenize, so a missing
        // attachment means no attachments.
        String attachmentsEval = evaluate(attachment);
        List<String> attachments = tokenize(attachmentsEval, ";,");
        return attachments;
    }

    /**
     * Evaluates the subject field allowing evaluate of an expression. If a variable with the name specified by
     * <code>subject</code> is found then it is used.
     *
     * @return The evaluated subject.
     */
    public String getSubject()
    {
        if (subject == null)
        {
            return null;
        }
        else
        {
            return evaluate(subject);
        }
    }

    /**
     * Evaluates the text field allowing evaluate of an expression. If a variable with the name specified by
     * <code>text</code> is found then it is used.
     *
     * @return The evaluated text.
     */
    public String getText()
    {
        if (text == null)
        {
            return null;
        }
        else
        {
            return evaluate(text);
        }
    }

    /**
     * <p>Collects email related information and send the email.</p>
     * <p>Email related information like recipient, subject, text to be sent as body, and attachment are properties
     * of the instance. If one of those properties turns out to be a process variable name, then the variable value
     * is used.</p>
     *
     * @param executionContext The execution context of the process.
     */
    public void execute(ExecutionContext executionContext)
    {
        // Must be stored before the getters run, because evaluate reads it to resolve variables.
        this.executionContext = executionContext;

        send(getRecipients(), getSubject(), getText(), getAttachments());
    }

    /**
     * Send the email message using the supplied parameters. If the recipients are not available or null no message
     * will be sent.
     * 
     * @param recipients A non-null, non-empty list of recipients. 
     * @param subject The email subject. Can be <code>null</code>.
     * @param text The email body. Can be <code>null</code>.
     * @param attachments A (maybe empty) list of attachments to the email. Never <code>null</code>.
     */
    @SuppressWarnings("unchecked")
    protected void send(List<String> recipients, String subject, String text, List<String> attachments)
    {
        // Returns before any session lookup when there is nobody to send to.
        if (recipients == null || recipients.isEmpty())
        {
            return;
        }

        // Built before the try so both catch blocks can name the recipients.
        String addresses = getAddresses(recipients);

        try
        {
            Session session = getMailSession();
            final MimeMessage message = new MimeMessage(session);
            message.setFrom(); // From address set by default JavaMail implementation.

            for(String recipient : recipients)
            {
                // One invalid address throws and aborts the whole send. Unlike the other handlers,
                // no recipient is skipped.
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            }

            if (subject != null)
            {
                message.setSubject(subject);
            }

            // Create a multi-part to combine the parts
            Multipart multipart = new MimeMultipart();

            // Create and fill the first message part
            if (text != null)
            {
                // Without text there is no text part, only attachment parts, if any.
                BodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setText(text);
                multipart.addBodyPart(messageBodyPart);
            }

            // The cast is why unchecked warnings are suppressed on this method.
            Iterator<String> iter = (Iterator<String>) attachments.iterator();

            while (iter.hasNext())
            {
                String filePath = iter.next();

                // Blank tokens are skipped, e.g. the " " after "a.txt; ". Other tokens keep their
                // surrounding spaces in the path.
                if (!filePath.trim().isEmpty())
                {
                    // The path is used as given. A relative path resolves against the JVM working
                    // directory. A missing file fails only when the message is sent.
                    File file = new File(filePath);

                    // Create and fill the second part (aka file attachment)
                    BodyPart fileBodyPart = new MimeBodyPart();
                    DataSource source = new FileDataSource(file);
                    fileBodyPart.setDataHandler(new DataHandler(source));
                    // Only the last path segment becomes the attachment name, so the directory
                    // layout is not exposed.
                    fileBodyPart.setFileName(file.getName());
                    multipart.addBodyPart(fileBodyPart);
                }
            }

            // Add MultiPart For DataSource
            message.setContent(multipart);
            // Sent date is set just before sending, so it reflects send time rather than action
            // creation.
            message.setSentDate(new Date());
            Transport.send(message);
            LOGGER.debug("Sent email to " + recipients + ", subject: " + subject + ", attachments: " + attachments
                    + ", body: " + text);
        }
        catch (NamingException e)
        {
            // Can happen when no mail service defined, only emit warning.
            LOGGER.warn(executionContext.getToken() + ", failed to send email to " + addresses + ": " +
                    e.getLocalizedMessage());
        }
        catch (Throwable e)
        {
            // Any failure, including a bad address or an unreadable attachment, is only logged;
            // execute never throws.
            LOGGER.warn(executionContext.getToken() + ", failed to send email to " + addresses, e);
        }
    }

    /**
     * Creates a printable list of addresses from the recipients.
     * @param recipients Maybe empty but never <code>null</code> list or recipients.
     * @return A list of recipients prefixed with " to ". Never <code>null</code>.
     */
    protected String getAddresses(List<String> recipients)
    {
        if(recipients.size() == 1)
            return " to " + recipients.get(0).toString();
        else
            return " to " + recipients.toString();
    }

    /**
     * Creates a mail session using the properties found in the <code>MAIL_PROPERTIES_NAME</code> if any or lookup in
     * the App server naming service for it.
     *
     * @return The mail session for the <code>MAIL_SERVICE_KEY</code>. It's never <code>null</code>.
     * @throws NamingException When the service lookup fails.
     */
    protected Session getMailSession() throws NamingException
    {
        // A non-empty properties file takes precedence over the JNDI mail service.
        Properties mailServerProps = getMailServerProperties();

        if (!mailServerProps.isEmpty())
        {
            // A fresh session is created from the file's properties on every call.
            return Session.getInstance(mailServerProps);
        }
        else
        {
            return (Session) new InitialContext().lookup(getBundle().getString(MAIL_SERVICE_KEY));
        }
    }

    /**
     * Tokenize the supplied string by the supplied delimiters and return a collection of tokens.
     * 
     * @param str The string to tokenize e.g. "a;b;c"
     * @param delimiters The delimiters to use when tokenizing the string e.g. ";,"
     * @return A maybe empty collection of tokens e.g. ["a", "b", "c"]
     */
    protected List<String> tokenize(String str, String delimiters)
    {
        List<String> list = new ArrayList<String>();

        if (str == null)
        {
            return list;
        }

        // Each character of delimiters separates, and empty tokens are dropped: "a;;b" gives ["a",
        // "b"]. Tokens are not trimmed.
        StringTokenizer tokenizer = new StringTokenizer(str, delimiters);

        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();

            list.add(token);
        }

        return list;
    }

    /**
     * Gets the mail properties from the mail.properties file in the configuration folder, which should contain
     * the following setting: <code>mail.smtp.host={smtp address};</code>
     *
     * @return The mail server properties, or an empty set if the properties file cannot be found.
     */
    protected Properties getMailServerProperties()
    {
        Properties props = new Properties();

        try
        {
            // With a null config path, File treats the name as relative to the working directory.
            String confFolder = ApplicationProperties.getInstance().getProperty("WorkflowApp.ConfigPath");
            File mailProps = new File(confFolder, MAIL_PROPERTIES_NAME);
            InputStream in = null;

            // A missing file leaves the properties empty, which selects the JNDI lookup.
            if (mailProps.exists())
            {
                in = new FileInputStream(mailProps);
                try
                {
                    props.load(in);
                }
                finally
                {
                    // Closed in finally so a failed load does not leak the stream.
                    in.close();
                }
            }
        }
        catch (Exception e)
        {
            // ignore...
        }

        // Read failures are swallowed. The result is whatever was loaded, often empty, which falls
        // back to JNDI.
        return props;
    }

    /**
     * Looks up the supplied expression as a variable in the current execution context. If nothing is found then the
     * expression is returned.
     * 
     * @param expression The expression to lookup.
     * 
     * @return The value of a variable in the current execution context if the expression matches the key. Otherwise
     *         just return the expression.
     */
    protected String evaluate(String expression)
    {
        // The expression is tried as a variable name. With reportTitle="Daily", "reportTitle"
        // gives "Daily". "Hello world", with no such variable, stays as written.
        Object result = expression;

        // Blank expressions are not looked up and come back unchanged.
        if (expression != null && !expression.trim().isEmpty())
        {
            try
            {
                // check if the expression matches a variable in the context
                result = this.executionContext.getVariable(expression);
            }
            catch (Exception error)
            {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug(expression + " is not a expression. Will consider it as static text.");
            }
        }

        // A variable that is absent or holds null yields the expression text itself, never null
        // for non-null input.
        String resultStr = null;
        if(result != null)
            resultStr = result.toString();
        else
            resultStr = expression;

        return resultStr;
    }

    /**
     * Return resource bundle matching subclass package.
     * @return Resource bundle matching implementation. Never <code>null</code>.
     */
    protected ResourceBundle getBundle()
    {
        // Derived from the runtime class, so subclasses in other packages use their own
        // "<package>.mail" bundle.
        String bundleBaseName = getClass().getPackage().getName();

        String bundleName = bundleBaseName + ".mail";
        return ResourceBundle.getBundle(bundleName);
    }
}
