package com.sysavio.workflow.monitor;

import com.evtario.sysmonui.corba.CORBAManager;
import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.core.health.IHealthAware;
import com.sysavio.workflow.util.ApplicationProperties;

import java.io.StringWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class manages the health status of the AlertSystem.
 * This is done by polling the AlertSystem on a regular basis
 * and reporting on whether or not the AlertSystem is up based
 * on whether or not all AlertSystem processes are reporting
 * an "up" status or not.  If any processes are reported as
 * being "down", then the AlertSystem is considered to be down
 * as well.
 *
 */
public class AlertSystemHealthManager implements IHealthAware
{
    /** Use log4j for logging */
    private static final Logger logger = Logger.getLogger(AlertSystemHealthManager.class);


    // *** XPATH Expressions ***
    /** The XPath Expression needed to evaluate XML from the CORBAManager (OSS Extensions framework). */
    private static final String OBJECT_XPATH_EXPRESSION      = "//Object";

    // *** XML Elements ***
    /** The name of the Alert System Process, contained in the CORBA DB XML. */
    private static final String NAME_ELEMENT                 = "Name";
    /** The status of the Alert System Process, contained in the CORBA DB XML. */
    private static final String STATUS_ELEMENT               = "Status";

    // *** Constants ***
    /** If the AlertSystem is reporting an "up" status, then the AlertSystem is up. */
    private static final String OK_STATUS_VALUE              = "up";

    /** The default polling frequency for the AlertSystemHealthManager to poll the AlertSystem health status.  In seconds. */
    private static final long DEFAULT_POLL_FREQUENCY = 120L;  // in seconds.


    // *** XML Utilities ***
    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();
    private static final DocumentBuilderFactory DOC_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

    // Singleton
    private static AlertSystemHealthManager instance = new AlertSystemHealthManager();

    // *** Instance variables ****
    /** Indicates if object has been initialized. */
    private boolean initialized = false;
    /** The verified status of the AlertSystem - only updated by polling. */
    private volatile ComponentHealthStatus healthStatus = ComponentHealthStatus.ERROR;
    /** The thread that will poll for health status of AlertSystem. */
    private ScheduledExecutorService service = null;
    /** The future for the poll thread. */
    private ScheduledFuture future = null;



    /**
     * Obtain the single instance of the AlertSystem Health Manager.
     *
     * @return  The single instance of the AlertSystem Health Manager.
     */
    public static AlertSystemHealthManager getInstance()
    {
        // Eager singleton, created when the class loads. Nothing polls until initialize is called.
        return instance;
    }

    /**
     * Private construct because this class is a singleton
     */
    private AlertSystemHealthManager()
    {
    }

    /**
     * Initialization method that will set up the thread pool
     * and begin polling the health status of the AlertSystem
     * at a regular interval.
     */
    public synchronized void initialize()
    {
        // Calling initialize again only logs a warning. Call shutdown first to restart with a
        // fresh executor.
        if (initialized)
        {
            logger.warn("The Alert System Health Manager has already been " +
                        "initialized, ignoring initialization request.");
            return;
        }

        // A single thread means polls never overlap. At a fixed rate, a poll that runs longer than
        // the period delays the next one instead of running beside it.
        service = Executors.newSingleThreadScheduledExecutor();
        long pollFrequency = getPollFrequency();
        logger.debug("Starting Alert System Health Status Poll Thread with frequency: " +
                    pollFrequency + " seconds.");
        // An initial delay of 0 polls at once, but status reads ERROR until that first poll
        // completes. The period must be positive: 0 or less makes this throw
        // IllegalArgumentException and leaves initialized false. Polls must not throw, because an
        // exception stops all later runs of a fixed-rate task.
        future = service.scheduleAtFixedRate(new HealthStatusPoller(),
                                             0, pollFrequency, TimeUnit.SECONDS);
        initialized = true;
        logger.info("Successfully initialized the AlertSystem Health Manager.");
    }

    /**
     * Method called to shutdown the AlertSystem Health Manager.  This cancels the
     * poll task, stops the poll thread and waits up to 30 seconds for it to terminate.
     */
    public synchronized void shutdown()
    {
         // Calling shutdown without a prior initialize only logs a warning.
         if (!initialized)
        {
            logger.warn("The Alert System Health Manager has not been " +
                        "initialized, ignoring shutdown request.");
            return;
        }

        if (future != null)
        {
            // cancel(true) interrupts a poll that is in progress, including a pending CORBA call.
            future.cancel(true);
            future = null;
        }
        // shutdownNow interrupts the worker again. awaitTermination then blocks this synchronized
        // method for at most 30 seconds.
        service.shutdownNow();
        // wait for up to 30 seconds for the thread pool to complete
        try
        {
            boolean isShutdown = service.awaitTermination(30, TimeUnit.SECONDS);
            if (!isShutdown)
            {
                logger.warn("The AlertSystem Health Poll Thread did not terminate " +
                    "after wait period (30 seconds), shutting down anyway.");
            }
        }
        catch (InterruptedException ex)
        {
            logger.warn("Interrupted when waiting for the Alert System Health Poll " +
                        "thread to terminate.", ex);
        }
        // Clearing both fields lets a later initialize build a new executor. healthStatus keeps
        // its last polled value.
        service = null;
        initialized = false;
        logger.info("Successfully shutdown the AlertSystem Health Manager.");
    }

    /**
     * @see com.sysavio.workflow.core.health.IHealthAware#getHealthStatus()
     */
    public ComponentHealthStatus getHealthStatus()
    {
        // The field is volatile so readers see the value most recently written by the poll thread.
        return this.healthStatus;
    }
    
    /**
     * Allow for setting of the health status
     * to make for easier Junit tests.
     *
     * @param healthStatus  - The new health status
     */
    protected void setHealthStatus(ComponentHealthStatus healthStatus)
    {
        this.healthStatus = healthStatus;
    }

    /**
     * Obtain the polling frequency for the health status
     * of the AlertSystem. This value will be loaded from
     * the properties manager using the key:<br/>
     * 'AlertSystemHealthManager.HealthStatusPollFrequency'<br/>
     * and falls back to a default value if it cannot be read.
     *
     * @return  The poll frequency for the health status of the AlertSystem. In seconds.
     */
    private long getPollFrequency()
    {
        long pollFrequency = 0L;

        try
        {
            ApplicationProperties properties = ApplicationProperties.getInstance();
            String frequencyValue = properties.getProperty("AlertSystemHealthManager.HealthStatusPollFrequency");
            // A missing property arrives as null, and parseLong throws NumberFormatException, so
            // the default of 120 seconds is used. A parsed value is not range-checked.
            pollFrequency = Long.parseLong(frequencyValue);
        }
        catch (Exception ex)
        { // fallback to the default value
            logger.warn("Failed to read the Poll Frequency for the Alert " +
                        "System Health Manager, using default value: " +
                        DEFAULT_POLL_FREQUENCY + " seconds.");
            pollFrequency = DEFAULT_POLL_FREQUENCY;
        }

        return pollFrequency;
    }

    /**
     * Will return an XML String based on the XML Source provided by the
     * transformer factory.
     *
     * @param source     - The XML Source that was transformed
     * @return           - The XML String
     * @throws TransformerException
     */
    private String createXMLString(Source source) throws TransformerException
    {
        Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
        StringWriter writer = new StringWriter(1024);
        transformer.transform(source, new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Will return an XML Document based on the XML Source provided by the
     * transformer factory. If an exception occurs, then the exception is
     * at least a TransformerException and the caller will have to deal with it
     * by returning a non-success status or some value that will not be interpreted
     * as valid.
     *
     * @param source     - The XML Source that was transformed
     * @return           - The XML Document based on the source
     * @throws TransformerException
     */
    private Document createXMLDocument(Source source) throws TransformerException,
                                                             ParserConfigurationException
    {
        // A new Transformer is created on every call because Transformers are not thread-safe. The
        // source is copied into a new empty document.
        Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
        Document doc = DOC_BUILDER_FACTORY.newDocumentBuilder().newDocument();
        transformer.transform(source, new DOMResult(doc));
        return doc;
    }


    /**
     * Will get the known health status of the AlertSystem from the
     * CORBAManager provided from the OSS Extensions framework.
     *
     * @return     - The health status of the AlertSystem
     */
    private ComponentHealthStatus getHealthStatusFromCorbaManager()
    {
        // Starts as OK. Any component not reporting "up", an empty result, or any exception turns
        // it to ERROR.
        ComponentHealthStatus componentHealthStatus = ComponentHealthStatus.OK;

        try
        {
            CORBAManager corbaManager = new CORBAManager();
            Source contextXML = corbaManager.getContextXML();

            // XPath objects are not thread-safe, so a new one is made for each poll.
            XPath xpath = XPathFactory.newInstance().newXPath();
            Document contextDoc = createXMLDocument(contextXML);
            // "//Object" matches every Object element at any depth of the context document.
            NodeList nodes = (NodeList) xpath.evaluate(OBJECT_XPATH_EXPRESSION,
                                                   contextDoc,
                                                   XPathConstants.NODESET);

            // iterate through the results and check to see if any
            // are reporting a different status than OK_STATUS_VALUE ("up").
            // If no nodes are found, report an error status.
            if ((nodes != null) && (nodes.getLength() > 0))
            {
                // The loop continues after the first failure, so every down component is logged.
                for (int index = 0; index < nodes.getLength(); index++)
                {
                    Element objectElement = (Element)nodes.item(index);
                    // If an Object lacks a Name or Status child, item(0) is null and
                    // getTextContent throws. The catch below then reports ERROR for the whole
                    // system.
                    Element nameElement = (Element)objectElement.getElementsByTagName(NAME_ELEMENT).item(0);
                    Element statusElement = (Element)objectElement.getElementsByTagName(STATUS_ELEMENT).item(0);
                    String name = nameElement.getTextContent();
                    String status = statusElement.getTextContent();
                    // The comparison trims but is case-sensitive. " up " counts as up, while "UP"
                    // or "Up" is an error.
                    if ((status == null) ||
                        (!status.trim().equals(OK_STATUS_VALUE)))
                    { // The health status is not ok for this AlertComponent
                        componentHealthStatus = ComponentHealthStatus.ERROR;
                        logger.error("The Alert Component: " + name + " has status: " + status + ", the Alert System is down.");
                    }
                }
            }
            else
            { // No components were reported at all
                // No reported components means an error status, never OK.
                componentHealthStatus = ComponentHealthStatus.ERROR;
            }
        }
        catch (Exception ex)
        { // If there is an exception of any type, report an error condition
            logger.error("Failed to get Health Status of the Alert System.", ex);
            componentHealthStatus = ComponentHealthStatus.ERROR;
        }

        return componentHealthStatus;
    }

    /**
     * Will get the health status of the AlertSystem and
     * store the health status in a class variable.  This method is
     * polled on scheduled intervals set by the AlertSystemHealthManager.
     */
    public void pollHealthStatus()
    {
        // The remote query runs without the lock. The store is a volatile write, so
        // getHealthStatus never waits on CORBA.
        ComponentHealthStatus componentHealthStatus = getHealthStatusFromCorbaManager();
        setHealthStatus(componentHealthStatus);
    }


    // *** Inner Classes ***

    /**
     * This runnable class will poll the health status of the
     * AlertSystem by calling pollHealthStatus on the enclosing manager.
     *
     */
    private class HealthStatusPoller implements Runnable
    {
        /**
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            // Runs on the scheduler thread.
            AlertSystemHealthManager.this.pollHealthStatus();
        }
    }
}
