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
 *  This class is responsible for polling the Health Status of the Alert System and managing the overall
 *  Health Status of the WatchPoint Alert System.  This class utilizes the CorbaManager to get
 *  an XML representation of the context, which is used to determine
 *  if the Health Status of the Alert System is OK or Error.
 *  
 *  This class polls on a configurable interval and caches the value until it is polled again, all
 *  other objects that require this info should query the Alert Manager for current status.  
 */
public class AlertSystemHealthManager implements IHealthAware
{
  private static final Logger logger = Logger.getLogger(AlertSystemHealthManager.class);
  
  private static final String OBJECT_XPATH_EXPRESSION = "//Object";
 
  private static final String OK_STATUS_VALUE = "up";
  
  private static final String NAME_ELEMENT = "Name";

  private static final String STATUS_ELEMENT = "Status";
 
  private static final long DEFAULT_POLL_FREQUENCY = 120;
  
  private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();
  
  private static final DocumentBuilderFactory DOC_BUILDER_FACTORY =  DocumentBuilderFactory.newInstance();
  
  /**
   * Created eagerly at class load, so getInstance needs no locking.
   */
  private static AlertSystemHealthManager instance = new AlertSystemHealthManager();
  
  private boolean initialized = false;
  
  /**
   * Reported as ERROR until the first poll finishes.
   */
  private volatile ComponentHealthStatus healthStatus = ComponentHealthStatus.ERROR;
  
  private ScheduledExecutorService service = null;
  
  private ScheduledFuture<?> future = null;
  
  public static AlertSystemHealthManager getInstance()
  {
    return instance;
  }
  
  private AlertSystemHealthManager()
  {
    
  }
  
  /**
   * A second call only logs a warning and returns. The first poll runs at once (delay 0), then
   * every pollFrequency seconds, for example every 120 s with the default.
   */
  public synchronized void initialize() 
  {
    if(initialized)
    {
      logger.warn("The Alert System Health Manager has already been initialized, ignoring initialization request.");
      return;
    }
    
    
    // Create the Scheduled Executor
    service = Executors.newSingleThreadScheduledExecutor();
    
    long pollFrequency = getPollFrequency();
    logger.debug("Starting Alert System Health Status Poll Thread with frequency: " + pollFrequency + " seconds.");
    // The executor has a single thread, so polls never overlap; a poll that runs longer than the
    // period delays the next one instead of running alongside it.
    future = service.scheduleAtFixedRate(new HealthStatusPoller(), 0, pollFrequency, TimeUnit.SECONDS);
    initialized = true;
    logger.info("Successfully initialized the AlertSystem Health Manager.");
  }

  /**
   * Does nothing before initialize(). Resets the fields at the end, so initialize() can be called
   * again.
   */
  public synchronized void shutdown() 
  {
    if(!initialized)
    {
      logger.warn("The Alert System Health Manager has not been initialized, ignoring shutdown request.");
      return;
    }
   
    if(future != null)
    {
      // Interrupts a poll that is in progress; shutdownNow then stops the poll thread.
      future.cancel(true);
      future = null;
    }

    // shutdown
    service.shutdownNow();
    try
    {
      // Waits at most 30 seconds, then carries on regardless.
      boolean isShutdown = service.awaitTermination(30, TimeUnit.SECONDS);
      if(!isShutdown)
      {
        logger.warn("The AlertSystem Health Poll Thread did not terminate after wait period (30 seconds), shutting down anyway.");
      }
    } 
    catch (InterruptedException ex)
    {
      logger.warn("Interrupted when waiting for the Alert System Health Poll thread to terminate.", ex);
    }
    
    // clean up fields
    service = null;
    initialized = false;
    logger.info("Successfully shutdown the AlertSystem Health Manager.");
  }
  
  /* (non-Javadoc)
   * @see com.sysavio.workflow.core.health.IHealthAware#getHealthStatus()
   */
  @Override
  public ComponentHealthStatus getHealthStatus()
  {
    return healthStatus;
  }

  /**
   * The field is volatile, so readers see the value written by the poll thread.
   */
  protected void setHealthStatus(ComponentHealthStatus healthStatus)
  {
    this.healthStatus = healthStatus;
  }
  
  
  /**
   * The value is in seconds. A missing or non-numeric property falls back to 120.
   */
  private long getPollFrequency()
  {
    long pollFrequency = 0;
    try
    {
      ApplicationProperties properties = ApplicationProperties.getInstance();
      String frequencyValue = properties.getProperty("AlertSystemHealthManager.HealthStatusPollFrequency");
      pollFrequency = Long.parseLong(frequencyValue);
    }
    catch (Exception ex)
    {
      logger.warn("Failed to read the Poll Frequency for the Alert System Health Manager, using default value: " + DEFAULT_POLL_FREQUENCY + " seconds.");
      pollFrequency = DEFAULT_POLL_FREQUENCY;
    }
    
    return pollFrequency;
  }
  
  private String createXMLString(Source source)
    throws TransformerException
  {
    Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
    StringWriter writer = new StringWriter(1024);

    transformer.transform(source, new StreamResult(writer));
    
    return writer.toString();
  }
 
  /**
   * Transforms the source into an empty DOM document so that XPath has a tree to query.
   */
  private Document createXMLDocument(Source source) 
    throws TransformerException, ParserConfigurationException
  {
    Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
    Document doc = DOC_BUILDER_FACTORY.newDocumentBuilder().newDocument();
    transformer.transform(source, new DOMResult(doc));
    
    return doc;
  }
  
  /**
   * Get the Health Status of the Watchpoint Alert system by examining the XML Context.
   * 
   * @return OK if the Watchpoint Alert System is healthy,  Error if it is not.
   */
  private ComponentHealthStatus getHealthStatusFromCorbaManager()
  {
    // Starts as OK. Any object that is not "up", or any exception, turns the result to ERROR.
    ComponentHealthStatus componentHealthStatus = ComponentHealthStatus.OK;
    
    try
    {
      // Get the XML context from Corba
      CORBAManager corbaManager = new com.evtario.sysmonui.corba.CORBAManager();
      Source contextXML = corbaManager.getContextXML();
 
      // Parse for the Object nodes
      XPath xpath = XPathFactory.newInstance().newXPath();
      Document contextDoc = createXMLDocument(contextXML);
      // "//Object" matches Object elements at any depth in the context.
      NodeList nodes = (NodeList)xpath.evaluate(OBJECT_XPATH_EXPRESSION, contextDoc, XPathConstants.NODESET);
      
      // No Object nodes means the Alert System is not healthy
      if((nodes == null) || (nodes.getLength() <= 0))
      {
        componentHealthStatus = ComponentHealthStatus.ERROR;
      }
      else
      {
        // Now traverse the Nodes and determine if any does not have a status of "up"
        for(int index = 0; index < nodes.getLength(); index++)
        {
          // Traverse the object node and inspect the child "Name" and "Status" elements
          Element objectElement = (Element)nodes.item(index);
          // Only the first Name and the first Status descendant of each Object are used.
          Element nameElement = (Element)objectElement.getElementsByTagName(NAME_ELEMENT).item(0);
          Element statusElement = (Element)objectElement.getElementsByTagName(STATUS_ELEMENT).item(0);
          String name = nameElement.getTextContent();
          String status = statusElement.getTextContent();

          // Determine if an error condition exists
          if(status == null || !(status.trim().equals(OK_STATUS_VALUE)))
          {
            componentHealthStatus = ComponentHealthStatus.ERROR;
            logger.error("The Alert Component: " + name + " has status: " + status + ", the Alert System is down.");
          }
        }
      }
    }
    catch(Exception ex)
    {
      // Any failure in reaching the CORBA manager or reading its XML counts as ERROR.
      logger.error("Failed to get Health Status of the Alert System.", ex);
      componentHealthStatus = ComponentHealthStatus.ERROR;
    }
 
    return componentHealthStatus;
  }
 
  /**
   * Polls the Health Status of the Alert System and updates the local cache.
   */
  public void pollHealthStatus() 
  {
    ComponentHealthStatus componentHealthStatus;
    
    componentHealthStatus = getHealthStatusFromCorbaManager();
    setHealthStatus(componentHealthStatus);
  }
  
  /**
   * Runs on the scheduler thread and refreshes the cached status.
   */
  private class HealthStatusPoller implements Runnable
  {
    public void run()
    {
      AlertSystemHealthManager.this.pollHealthStatus();
    }
  }
}
