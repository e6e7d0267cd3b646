/*
 * Reads per-message processing settings and destinations from an XML file loaded from the
 * classpath. The constructor parses the file once into a DOM document, and every later lookup runs
 * XPath queries against it. Each query selects the message element whose UID attribute equals the
 * given identifier, then appends a relative path to reach handler parameters, dispatcher
 * parameters or destination elements. Parameters are copied into the handler and dispatcher
 * configuration objects, and destination elements become HTTP or TCP devices chosen by their type
 * attribute.
 */
package com.sysavio.workflow.adaptor.conf;

import com.sysavio.workflow.comm.DeviceType;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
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
 * Loads Adaptor configuration from XML file
 */
public class XMLConfigurationLoaderStrategy implements IConfigurationLoaderStrategy
{
    private static final String CONFIGURATION_ROOT_XPATH = "//adaptor-config/message";
    private static final String HANDLER_PARAMETER_XPATH = "/handler/parameter";
    private static final String DISPATCHER_PARAMETER_XPATH = "/dispatcher/parameter";
    private static final String DESTINATION_XPATH = "/addressing/destination";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String VALUE_ATTRIBUTE = "value";
    private static final String DESTINATION_TYPE_ATTR = "type";
    private static final String IP = "ip";
    private static final String PORT = "port";
    /**
     * Resolved under this class's package path on the classpath, e.g.
     * com/sysavio/workflow/adaptor/conf/adaptor-config/adaptor-config.xml.
     */
    private String CONFIG_FILE = "adaptor-config/adaptor-config.xml";

    /**
     * Set once by the constructor and only read afterwards.
     */
    private Document configDoc = null;
    private static final Logger logger = Logger.getLogger(XMLConfigurationLoaderStrategy.class);

    /**
     * Package-private, so only code in this package, such as ConfigurationLoaderFactory, can
     * create it; any read or parse failure surfaces as an AdaptorConfigurationException.
     */
    XMLConfigurationLoaderStrategy()
    {
        //Load Adaptor configuration file
        String prefix = this.getClass().getPackage().getName();
        String resource = prefix.replace('.', '/') + "/" + CONFIG_FILE;

        InputStream stream = null;
        try
        {
            // An absent resource yields a null stream, which parse rejects with an exception that
            // lands in the generic catch below.
            stream = getClass().getClassLoader().getResourceAsStream(resource);
            configDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        }
        catch (IOException e)
        {
            throw new AdaptorConfigurationException("Failed to read configuration file - " + resource + ", maybe you haven't bundled it in the JAR?");
        }
        catch (Exception ex)
        {
            throw new AdaptorConfigurationException("Failed to parse configuration file - " + resource);
        }
        finally
        {
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (IOException e)
            {
                //we tried. Nothing else to do
            }
        }
    }

    @Override
    public IMessageProcessorConfiguration getConfiguration(IMessageUID uid)
    {
        IMessageProcessorConfiguration conf = null;
        // An unknown UID matches nothing, which yields a configuration with empty handler and
        // dispatcher parameter sets rather than an error.
        String expression = CONFIGURATION_ROOT_XPATH + "[@UID='" + uid.getUID() + "']";
        try
        {
            conf = readConfiguration(configDoc, expression);
        }
        catch (Exception e)
        {
            //either we have defined wrong XPath expression or there is an error in configuration file
            throw new AdaptorConfigurationException("Failed to read configuration", e);
        }
        return conf;
    }

    /**
     * Looks up the message element for a raw UID string and pairs the UID with the element's name
     * attribute; unlike the other lookups it is synchronized.
     */
    public synchronized IMessageUID getMessageUID(String uid)
    {
        String expression = CONFIGURATION_ROOT_XPATH + "[@UID='" + uid + "']";
        XPath xpath = XPathFactory.newInstance().newXPath();
        String name;
        try
        {
            // NODE returns the first matching element in document order, or null when no message
            // has this UID.
            Element e = (Element)xpath.evaluate(expression, configDoc, XPathConstants.NODE);
            if (e == null)
            {
                throw new RuntimeException("Message uid " + uid + " not found");
            }
            name = e.getAttribute("name");
        }
        catch (XPathExpressionException e)
        {
            throw new RuntimeException("Failed to parse document", e);
        }
        return new MessageUIDImpl(uid, name);
    }

    @Override
    public List<IDestination> getDestinations(IMessageUID uid)
    {
        // An unknown UID selects no destination elements, so the result is an empty list.
        List<IDestination> destinations = new ArrayList<IDestination>();
        String expression = CONFIGURATION_ROOT_XPATH + "[@UID='" + uid.getUID() + "']";
        try
        {
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nodes = (NodeList)xpath.evaluate(expression + DESTINATION_XPATH, configDoc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Element e = (Element)nodes.item(i);
                // A destination without a type attribute makes getNamedItem return null; the
                // resulting NullPointerException is wrapped by the catch below.
                String type = e.getAttributes().getNamedItem(DESTINATION_TYPE_ATTR).getTextContent();
                // Types other than HTTP or TCP yield null, which is added to the list as is.
                IDestination destination = getDestination(e, type);
                destinations.add(destination);
            }
        }
        catch (Exception e)
        {
            //either we have defined wrong XPath expression or there is an error in configuration file
            throw new AdaptorConfigurationException("Failed to read configuration", e);
        }
        return destinations;
    }

    /**
     * Both parts use the same message prefix, handler first, then dispatcher; XPath failures
     * propagate to getConfiguration.
     */
    private IMessageProcessorConfiguration readConfiguration(Node document, String prefix) throws XPathExpressionException
    {
        IHandlerConfiguration handlerConf = getHandlerConfiguration(document, prefix);
        IDispatcherConfiguration dispatcherConf = getDispatcherConfiguration(document, prefix);
        return new MessageProcessorConfigurationImpl(handlerConf, dispatcherConf);
    }

    private IHandlerConfiguration getHandlerConfiguration(Node document, String prefix) throws XPathExpressionException
    {
        XPath xpath = XPathFactory.newInstance().newXPath();
        String expression = prefix + HANDLER_PARAMETER_XPATH;
        NodeList nodes = (NodeList)xpath.evaluate(expression, document, XPathConstants.NODESET);
        IHandlerConfiguration conf = new HandlerConfigurationImpl();
        logger.debug("Handler parameters:");
        // Nodes come in document order, so when two parameters share a name the later one wins in
        // the map.
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            // Both name and value attributes are required; a missing one makes getNamedItem return
            // null and the call throws, which getConfiguration wraps.
            String name = node.getAttributes().getNamedItem(NAME_ATTRIBUTE).getNodeValue();
            String value = node.getAttributes().getNamedItem(VALUE_ATTRIBUTE).getNodeValue();
            logger.debug("\t" + name + ", "+ value);
            conf.addParameter(name, value);
        }
        return conf;
    }

    private IDispatcherConfiguration getDispatcherConfiguration(Node document, String prefix) throws XPathExpressionException
    {
        XPath xpath = XPathFactory.newInstance().newXPath();
        String expression = prefix + DISPATCHER_PARAMETER_XPATH;
        NodeList nodes = (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
        IDispatcherConfiguration conf = new DispatcherConfigurationImpl();
        logger.debug("Dispatcher parameters:");
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            String name = node.getAttributes().getNamedItem(NAME_ATTRIBUTE).getNodeValue();
            String value = node.getAttributes().getNamedItem(VALUE_ATTRIBUTE).getNodeValue();
            logger.debug("\t" + name + ", "+ value);
            // Values from XML are Strings, which the String cast in
            // DispatcherConfigurationImpl.isStateful depends on.
            conf.addParameter(name, value);
        }
        return conf;
    }

    private IDestination getDestination(Element e, String type)
    {
        IDestination destination = null;
        // Matches the type attribute against the DeviceType constant's string form, ignoring case.
        if (DeviceType.HTTP.toString().equalsIgnoreCase(type))
        {
            // Takes the text of the first url descendant; with no url element, item(0) is null and
            // the next line throws.
            Node child = e.getElementsByTagName("url").item(0);
            String url = child.getTextContent();
            destination = new HTTPDevice(url);
        }
        else if (DeviceType.TCP.toString().equalsIgnoreCase(type))
        {
            // Reads the ip and port attributes of the first host descendant, e.g. port="8080"
            // gives a TCPDevice on port 8080; a non-numeric port throws NumberFormatException,
            // which getDestinations wraps.
            Node child = e.getElementsByTagName("host").item(0);
            String ip = child.getAttributes().getNamedItem(IP).getTextContent();
            String port = child.getAttributes().getNamedItem(PORT).getTextContent();
            destination = new TCPDevice(ip, Integer.parseInt(port));
        }
        return destination;
    }
}
