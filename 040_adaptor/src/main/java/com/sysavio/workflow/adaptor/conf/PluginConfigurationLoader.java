package com.sysavio.workflow.adaptor.conf;

import com.sysavio.workflow.comm.DeviceType;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a message's adaptor.xml from the classpath and fills missing class names and parameters
 * from default-config.xml, which is bundled beside this class.
 */
public class PluginConfigurationLoader implements IConfigurationLoader
{

  private static final String DEFAULT_CONFIGURATION_ROOT_XPATH = "//default-config/default";
  private static final String DEFAULT_OUTGOING_HANDLER_XPATH = "//defaultOutgoing/handler";
  public static final String  DISPATCHER_PARAMETER_XPATH = "//dispatcher/parameter";
  private static final String DEFAULT_OUTGOING_DISPATCHER_XPATH = "//defaultOutgoing/dispatcher";
  private static final String DEFAULT_INCOMING_HANDLER_XPATH = "//defaultIncoming/handler";
  private static final String DEFAULT_INCOMING_DISPATCHER_XPATH = "//defaultIncoming/dispatcher";
  private static final String DEFAULT_PARAMETER_XPATH = "/parameter";
  private static final String HANDLER_PARAMETER_XPATH = "//handler/parameter";
  private static final String DESTINATION_XPATH = "//addressing/destination";
  private static final String NAME_ATTRIBUTE = "name";
  private static final String VALUE_ATTRIBUTE = "value";
  private static final String DESTINATION_TYPE_ATTR = "type";
  private static final String IP = "ip";
  private static final String PORT = "port";
  private static final String CONFIG_FILE = "adaptor.xml"; 
  private static final String DEFAULT_CONFIG_FILE = "default-config.xml"; 
  private Document defaultConfigDoc = null;
  private String retryInterval = "30";
  private String retryCount = "0";
  private static final Logger LOGGER = Logger.getLogger(PluginConfigurationLoader.class);

  public PluginConfigurationLoader()
  {
    this(null,null);
  }
  
  /**
   * A null argument keeps the built-in value. The constructor throws AdaptorConfigurationException
   * if the default file is missing or cannot be parsed.
   */
  public PluginConfigurationLoader(String retryInterval,String retryCount)
  {
    if(retryInterval != null)
      this.retryInterval = retryInterval;
    if(retryCount != null)
      this.retryCount = retryCount;
    initDefaultConfigDoc();
  }
  /**
   * this method is used to read the messages configuration from a configuration file on the classpath
   * if there is no specified configuration for the message then default configuration will be applied to the message
   * the default configuration is also read from the a configuration file on the classpath
   * Note: for the time being the configuration of destinations does not use defaults.
   * @param loader the class loader used to find the configuration file
   * @param uid the message UID
   * @return the configuration for the message
   */
  public IMessageProcessorConfiguration getConfiguration(ClassLoader loader, IMessageUID uid)
  {
      IMessageProcessorConfiguration conf = null;
      try
      {
          conf = readConfiguration(loader, uid);
          // Defaults only fill gaps, so they must come after the message file has been read.
          addDefaults(uid, conf);
      }
      catch(Exception e)
      {
          // Runtime failures are wrapped as well, such as a missing attribute or a bad port
          // number.
          throw new AdaptorConfigurationException("Failed to read configuration",e);
      }
      return conf;
  }
  
  /**
   * Reads the destinations from a configuration document.
   * @param document the configuration document
   * @return the configured destinations
   */
  private List<IDestination> getDestinations(Node document)
  {
    List<IDestination> destinations = new ArrayList<IDestination>();
    try
    {
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList nodes = (NodeList)  xpath.evaluate(DESTINATION_XPATH, document, XPathConstants.NODESET);
        for(int i =0;i < nodes.getLength();i++)
        {
          Element e = (Element)nodes.item(i);
          // A destination without a type attribute throws NullPointerException here, which is then
          // wrapped.
          String type = e.getAttributes().getNamedItem(DESTINATION_TYPE_ATTR).getTextContent();
          IDestination destination = getDestination(e,type);
          // getDestination returns null for an unknown type, which fails the whole load.
          if(destination == null)
          {
            throw new AdaptorConfigurationException("Unsupported destination type - " + type);
          }
          destinations.add(destination);
        }
    }
    catch(Exception e)
    {
      throw new AdaptorConfigurationException("Failed to read configuration",e);
    }
    return destinations;

  }
  /**
   * Read default configurations
   */
  private void initDefaultConfigDoc()
  {
    String prefix = this.getClass().getPackage().getName();
    // With this package the resource is "com/sysavio/workflow/adaptor/conf/default-config.xml".
    String defaultResource = prefix.replace('.','/') + "/" +  DEFAULT_CONFIG_FILE;                           
    try
    {
        this.defaultConfigDoc = XMLDocumentUtility.loadFile(this.getClass().getClassLoader(),defaultResource);
    }
    catch(IOException e)
    {
      throw new AdaptorConfigurationException("Failed to read default configuration file - " + defaultResource  + ", maybe you haven't bundled it in the JAR?");
    }
    catch(Exception ex)
    {
      throw new AdaptorConfigurationException("Failed to parse default configuration file - " + defaultResource);
    }
  }
  /**
   * Gets the configuration for a message
   * @param loader the class loader used to find the configuration file
   * @param uid the message UID
   * @return the configuration for the message
   */
  public IMessageProcessorConfiguration readConfiguration(ClassLoader loader,IMessageUID uid) throws XPathExpressionException
  {
      // This is null when the message has no file of its own. In that case destinations stay empty
      // and only the retry and default values apply.
      Node document  = getConfigDoc(loader,uid);
      //capture message handler parameters
      IHandlerConfiguration handlerConf = new HandlerConfigurationImpl(uid.getUID(),loader);
      IDispatcherConfiguration dispatcherConf = new DispatcherConfigurationImpl(uid.getUID(),loader);
      List<IDestination> destinations = new ArrayList<IDestination>();
      if(document != null)
      {
        // The paths start with //, so matching elements are found anywhere in the document.
        getSubConfiguration(HANDLER_PARAMETER_XPATH,document,handlerConf);
        getSubConfiguration(DISPATCHER_PARAMETER_XPATH,document,dispatcherConf);
        destinations = getDestinations(document);
      }
      //add retry parameters
      if(dispatcherConf.getParameterValue(DispatcherParameter.ADAPTOR_RETRY_INTERVAL) == null)
        dispatcherConf.addParameter(DispatcherParameter.ADAPTOR_RETRY_INTERVAL.toString(),retryInterval); 
      if(dispatcherConf.getParameterValue(DispatcherParameter.ADAPTOR_RETRY_MAX) == null)
        dispatcherConf.addParameter(DispatcherParameter.ADAPTOR_RETRY_MAX.toString(),retryCount);
      IMessageProcessorConfiguration pluginConf = new MessageProcessorConfigurationImpl(handlerConf,dispatcherConf, destinations);       
      return pluginConf;
   }
  void getSubConfiguration(String subConfXPath,Node document,IConfiguration conf) throws XPathExpressionException
  {
      XPath xpath = XPathFactory.newInstance().newXPath();
      NodeList nodes = null;
      try
      {
        nodes = (NodeList)  xpath.evaluate(subConfXPath, document, XPathConstants.NODESET);
      }
      catch(Exception e)
      {
        // Only the expression text is kept. The original cause is not attached.
        throw new XPathExpressionException("could not evaluate:" + subConfXPath);
      }
      LOGGER.debug("Parameters[" + subConfXPath + "]:");
      for(int i =0;i < nodes.getLength();i++)
      {
          Node node = nodes.item(i);
          // Both name and value attributes are required, and a missing one throws
          // NullPointerException. If a name repeats, the later value replaces the earlier one.
          String name = node.getAttributes().getNamedItem(NAME_ATTRIBUTE).getNodeValue();
          String value = node.getAttributes().getNamedItem(VALUE_ATTRIBUTE).getNodeValue();
          LOGGER.debug("\t" + name + ", " + value);
          conf.addParameter(name,value);
      }
  }
  
  /**
   * Reads the configuration for a destination
   * @param e the destination element from the configuration file
   * @param type the destination type
   * @return the configured destination, or null for an unknown type
   */
  private IDestination getDestination(Element e,String type)
  {
        Object o = null;
        if(DeviceType.HTTP.toString().equalsIgnoreCase(type))
        {
            // Only the first url element is used. If there is none, this throws
            // NullPointerException.
            Node child = e.getElementsByTagName("url").item(0);
            String url = child.getTextContent();
            o = new HTTPDevice(url);
        }
        else if(DeviceType.TCP.toString().equalsIgnoreCase(type))
        {
            Node child = e.getElementsByTagName("host").item(0);
            String ip = child.getAttributes().getNamedItem("ip").getTextContent();
            String port = child.getAttributes().getNamedItem("port").getTextContent();
            // The port must parse as an int, or NumberFormatException is thrown.
            o = new TCPDevice(ip,Integer.parseInt(port));
        }
        return (IDestination)o;
  }
  
  /**
   * Adds defaults to the handler and dispatcher configurations if required
   * @param uid
   * @param conf
   * @throws XPathExpressionException
   */
  private void addDefaults(IMessageUID uid,IMessageProcessorConfiguration conf) throws  XPathExpressionException
  {
    IHandlerConfiguration handlerConf = conf.getHandlerConfiguration();
    IDispatcherConfiguration dispatcherConf = conf.getDispatcherConfiguration();
    // The class names must be set first, because addDefaultParameters picks its default section by
    // class name.
    addDefaultClassName(uid,conf);
    addDefaultParameters(uid,handlerConf);
    addDefaultParameters(uid,dispatcherConf);
  }
  /**
   * Adds default handler classname and default dispatcher classname if required
   * @param uid
   * @param conf
   * @throws XPathExpressionException
   */
  private void addDefaultClassName(IMessageUID uid,IMessageProcessorConfiguration conf) throws XPathExpressionException
  {
    XPath xpath = XPathFactory.newInstance().newXPath();
    IHandlerConfiguration handlerConf = conf.getHandlerConfiguration();
    IDispatcherConfiguration dispatchConf  = conf.getDispatcherConfiguration();
    // Outgoing messages take their defaults from defaultOutgoing, and all others from
    // defaultIncoming.
    if(uid.isMessageOutgoing())
    {
        if(handlerConf.getParameterValue(HandlerParameter.CLASS_NAME) == null)
        {
            String expression = DEFAULT_OUTGOING_HANDLER_XPATH + "/@classname";
            // The default file must supply this attribute; otherwise node is null and the next
            // line throws NullPointerException.
            Node node = (Node) xpath.evaluate(expression,defaultConfigDoc,XPathConstants.NODE);
            handlerConf.addParameter(HandlerParameter.CLASS_NAME.toString(),node.getTextContent());
        }
        if(dispatchConf.getParameterValue(DispatcherParameter.CLASS_NAME) == null)
        {
            String expression = DEFAULT_OUTGOING_DISPATCHER_XPATH + "/@classname";
            Node node = (Node) xpath.evaluate(expression,defaultConfigDoc,XPathConstants.NODE);
            dispatchConf.addParameter(DispatcherParameter.CLASS_NAME.toString(),node.getTextContent());
        }
        
    }
    else
    {
        if(handlerConf.getParameterValue(HandlerParameter.CLASS_NAME) == null)
        {
          String expression = DEFAULT_INCOMING_HANDLER_XPATH + "/@classname";
          Node node = (Node) xpath.evaluate(expression,defaultConfigDoc,XPathConstants.NODE);
          handlerConf.addParameter(HandlerParameter.CLASS_NAME.toString(),node.getTextContent());
        }
        if(dispatchConf.getParameterValue(DispatcherParameter.CLASS_NAME) == null)
        {
          String expression = DEFAULT_INCOMING_DISPATCHER_XPATH + "/@classname";
          Node node = (Node) xpath.evaluate(expression,defaultConfigDoc,XPathConstants.NODE);
          dispatchConf.addParameter(DispatcherParameter.CLASS_NAME.toString(),node.getTextContent());
        }
      
    }
  }
  /**
   * Adds default parameters to a handler or dispatcher configuration
   * @param uid
   * @param conf
   * @throws XPathExpressionException
   */
  private void addDefaultParameters(IMessageUID uid,IConfiguration conf) throws XPathExpressionException
  {
    // For class name "a.B" this gives "//default-config/default[@classname='a.B']/parameter". If
    // no section matches, nothing is added.
    String expression = DEFAULT_CONFIGURATION_ROOT_XPATH + "[@classname='"  + 
                        conf.getParameterValue(HandlerParameter.CLASS_NAME.toString())+ "']" + DEFAULT_PARAMETER_XPATH;
    XPath xpath = XPathFactory.newInstance().newXPath();
    NodeList nodes = (NodeList)  xpath.evaluate(expression,defaultConfigDoc, XPathConstants.NODESET);
    for(int i =0;i < nodes.getLength();i++)
    {
      Node node = nodes.item(i);
      String name = node.getAttributes().getNamedItem(NAME_ATTRIBUTE).getNodeValue();
      String value = node.getAttributes().getNamedItem(VALUE_ATTRIBUTE).getNodeValue();
      // Values from the message file always take precedence over the defaults.
      if(conf.getParameterValue(name) == null)
      {
        LOGGER.debug("\t Adding default parameter: " + name + ", " + value);
        conf.addParameter(name,value); //add parameter only if the configuration does not yet have the parameter
      }
    }
  }
  Document getConfigDoc(ClassLoader loader,IMessageUID uid)
  {
    Document messageConfig = null;
    // For UID "X" this gives "adaptor/X/adaptor.xml".
    String resource = "adaptor/" + uid.getUID() + "/" + CONFIG_FILE;
    if(loader.getResource(resource) == null)
    {
        // A missing file is only logged at debug level, and null is returned instead.
        LOGGER.debug("No configuration file - " + resource + " for UID:" + uid);
        return null;
    }
    try
    {
        messageConfig =  XMLDocumentUtility.loadFile(loader,resource);
    }
    catch(Exception ex)
    {
        // A file that exists but cannot be read or parsed fails the load.
        throw new AdaptorConfigurationException("Failed to read configuration file - " + resource + " for UID:" + uid,ex);
    }
    return messageConfig;
        
  }
  
}
