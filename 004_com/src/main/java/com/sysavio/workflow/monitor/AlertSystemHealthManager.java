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
 * A singleton class used for getting, processing and storing health status of the Alert System.
 * 
 */
public class AlertSystemHealthManager implements IHealthAware {
	
	private static final Logger logger = Logger.getLogger(AlertSystemHealthManager.class);
	
	private static final String OBJECT_XPATH_EXPRESSION = "//Object";
	/**
	 * The status must equal this value exactly after trimming, and the case must match.
	 */
	private static final String OK_STATUS_VALUE = "up";
	private static final String NAME_ELEMENT = "Name";
	private static final String STATUS_ELEMENT = "Status";
	// Default poll frequency is 2 minutes.
	private static final long DEFAULT_POLL_FREQUENCY = 120;
	
	// Static TransformerFactory for reading the Alert System target XML
	private static final TransformerFactory TRANSFORMER_FACTORY;
	/**
	 * These factories are built once and shared. Each call takes its own Transformer or
	 * DocumentBuilder from them.
	 */
	private static final DocumentBuilderFactory DOC_BUILDER_FACTORY;
	
	// Static initializer for statics.
	static {
		TRANSFORMER_FACTORY = TransformerFactory.newInstance();
		DOC_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
	}
	
	/**
	 * The poller goes through getInstance, so results always land in the singleton.
	 */
	private static class HealthStatusPoller implements Runnable {

		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			AlertSystemHealthManager.getInstance().pollHealthStatus();
		}
	}

	/**
	 * The instance is created eagerly when the class loads.
	 */
	private static AlertSystemHealthManager instance = new AlertSystemHealthManager();
	
	private boolean initialized = false;
	/**
	 * The status starts as ERROR, so the Alert System reads as down until the first poll
	 * completes.
	 */
	private volatile ComponentHealthStatus healthStatus = ComponentHealthStatus.ERROR;
	private ScheduledExecutorService service = null;
	private ScheduledFuture future = null;
	
	/**
	 * @return Returns the singleton instance of AlertSystemHealthManager.
	 */
	public static AlertSystemHealthManager getInstance() {
		return instance;
	}
	
	/**
	 * Private Constructor for singleton use.
	 */
	private AlertSystemHealthManager() {}

	/**
	 * Initializes the AlertSystemHealthManager.
	 */
	public synchronized void initialize() {
		if (initialized) {
			logger.warn("The Alert System Health Manager has already been initialized, ignoring initialization request.");
			return;
		}
		// A single thread means polls never overlap. A slow poll delays the next one instead of
		// running beside it.
		service = Executors.newSingleThreadScheduledExecutor();
		long pollFrequency = getPollFrequency();
		logger.debug("Starting Alert System Health Status Poll Thread with frequency: " + pollFrequency + " seconds.");
		// The first poll runs at once. An uncaught exception would cancel all later runs, which is
		// why the status check catches everything.
		future = service.scheduleAtFixedRate(new HealthStatusPoller(), 0, pollFrequency, TimeUnit.SECONDS);
		initialized = true;
		logger.info("Successfully initialized the AlertSystem Health Manager.");
	}
	
	/**
	 * Shuts down the AlertSystemHealthManager
	 */
	public synchronized void shutdown() {
		// Resetting the flag at the end of shutdown lets initialize run again later.
		if (!initialized) {
			logger.warn("The Alert System Health Manager has not been initialized, ignoring shutdown request.");
			return;
		}
		if (future != null) {
			// Passing true interrupts a poll that is in progress.
			future.cancel(true);
			future = null;
		}
		service.shutdownNow();
		try {
			// The wait lasts at most 30 seconds. State is reset even after a timeout or interrupt.
			boolean isShutdown = service.awaitTermination(30, TimeUnit.SECONDS);
			if (!isShutdown) {
				logger.warn("The AlertSystem Health Poll Thread did not terminate after wait period (30 seconds), shutting down anyway.");
			}
		} catch (InterruptedException ex) {
			logger.warn("Interrupted when waiting for the Alert System Health Poll thread to terminate.", ex);
		}
		service = null;
		initialized = false;
		logger.info("Successfully shutdown the AlertSystem Health Manager.");
	}

	/**
	 * @see com.sysavio.workflow.core.health.IHealthAware#getHealthStatus()
	 */
	@Override
	public ComponentHealthStatus getHealthStatus() {
		// The field is volatile so callers see the value written by the poll thread.
		return healthStatus;
	}

	/**
	 * Sets the health status on the instance.
	 * 
	 * @param healthStatus The health status to set.
	 */
	protected void setHealthStatus(ComponentHealthStatus healthStatus) {
		this.healthStatus = healthStatus;
	}

	/**
	 * Returns the Poll Frequency for monitoring the Alert System Health status.
	 * @return Returns the Poll Frequency for monitoring the Alert System Health status.
	 */
	private long getPollFrequency() {
		long pollFrequency = 0;
		try {
			ApplicationProperties properties = ApplicationProperties.getInstance(); 
			String frequencyValue = properties.getProperty("AlertSystemHealthManager.HealthStatusPollFrequency");
			// The value is in seconds, and a missing or non-numeric value falls back to 120. It
			// must be positive, since scheduleAtFixedRate rejects a period of zero or less.
			pollFrequency = Long.parseLong(frequencyValue);
		} catch (Exception ex) {
			pollFrequency = DEFAULT_POLL_FREQUENCY;
			logger.warn("Failed to read the Poll Frequency for the Alert System Health Manager, using default value: " + pollFrequency + " seconds.");
		}
		return pollFrequency;
	}
	
    /**
     * Creates a String representation of the source, which will be a XML String.
     * 
     * @param source The source for which a string will be created.
     * @return a String containing the contents of the source.
     * @throws TransformerException
     */
    private String createXMLString(Source source) throws TransformerException {
	    // Create a transformer
	    // (No need to set any properties on it because we are outputing to a string)
	    Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
	    StringWriter writer = new StringWriter(1024); // set buffer size to 1K to give it a boost
	    transformer.transform(source, new StreamResult( writer ));
	    return writer.toString();	 
    }
    
    /**
     * Creates a XML Document representation of the source.
     * 
     * @param source The source for which a document will be created.
     * @return a Document containing the contents of the source.
     * @throws TransformerException
     * @throws ParserConfigurationException
     */
    private Document createXMLDocument(Source source) throws TransformerException, ParserConfigurationException {
	    // Create a transformer that copies the source into a new DOM document.
	    Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
	    // An empty document serves as the DOMResult target, so the copy comes back as a Document
	    // that XPath can query.
	    Document doc = DOC_BUILDER_FACTORY.newDocumentBuilder().newDocument();
	    transformer.transform(source, new DOMResult(doc));
	    return doc;
    }
	
	
	/**
	 * Returns the current health status of the Alert System via the CORBAManager.
	 * 
	 * @return The current health status of the Alert System.
	 */
	private ComponentHealthStatus getHealthStatusFromCorbaManager() {
		// OK is kept only if every component reports up. One failing component makes the result
		// ERROR, and later components cannot restore it.
		ComponentHealthStatus componentHealthStatus = ComponentHealthStatus.OK;
		try {
			// A new CORBAManager is created on every poll.
			CORBAManager corbaManager = new CORBAManager();
			Source contextXML = corbaManager.getContextXML(); 
			XPath xpath = XPathFactory.newInstance().newXPath();
			Document contextDoc = createXMLDocument(contextXML);
			NodeList nodes = (NodeList)xpath.evaluate(OBJECT_XPATH_EXPRESSION, contextDoc, XPathConstants.NODESET);			
			// A context with no Object elements counts as down, not as healthy.
			if ( (nodes != null) && (nodes.getLength() > 0) ) {
				for (int index = 0; index < nodes.getLength(); index++) {
					Element objectElement = (Element)nodes.item(index);
					// Only the first Name and Status of each Object are read. If either is
					// missing, the exception is caught below and the result becomes ERROR.
					Element nameElement = (Element)objectElement.getElementsByTagName(NAME_ELEMENT).item(0);
					Element statusElement = (Element)objectElement.getElementsByTagName(STATUS_ELEMENT).item(0);
					String name = nameElement.getTextContent();
					String status = statusElement.getTextContent();
					// Set the whole manager to be ERROR if any Alert Component is failing.
					if (status == null || !status.trim().equals(OK_STATUS_VALUE)) {
						componentHealthStatus = ComponentHealthStatus.ERROR;
						logger.error("The Alert Component: " + name + " has status: " + status + ", the Alert System is down.");
					}
				}
			} else {
				componentHealthStatus = ComponentHealthStatus.ERROR;
			}
		} catch (Exception ex) {
			// If the CORBA manager fails to get the document then we assume the Alert System is down.
			// And in this case, the poll thread will not terminate but the error will be logged...
			logger.error("Failed to get Health Status of the Alert System.", ex);
			componentHealthStatus = ComponentHealthStatus.ERROR;
		}
		return componentHealthStatus;
	}
	
	/**
	 * Polls the Alert System for its health status and stores the result.
	 */
	public void pollHealthStatus() {
		ComponentHealthStatus componentHealthStatus = getHealthStatusFromCorbaManager();
		// The new result replaces the old one under the instance lock.
		setHealthStatus(componentHealthStatus);
	}
	
}
