/*
 * Builds the processing configuration for a message UID from XML. It reads an optional per-UID
 * adaptor.xml through the caller's class loader, then fills the gaps from a bundled
 * default-config.xml that the constructor parses once. In getConfiguration, readConfiguration
 * first collects handler parameters, dispatcher parameters and destinations from the per-UID file.
 * addDefaults then supplies a class name for each direction when none is set, and merges the
 * default parameters for that class without overriding values already present. The parsed default
 * document is the only state shared between calls, and any failure surfaces as
 * AdaptorConfigurationException.
 */
package com.sysavio.workflow.adaptor.conf;

import com.sysavio.workflow.comm.DeviceType;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.message.IMessageUID;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginConfigurationLoader implements IConfigurationLoader {
	/**
	 * Default parameter blocks are selected by their classname attribute under this path, using
	 * the expression built in addDefaultParameters.
	 */
	private static final String DEFAULT_CONFIGURATION_ROOT_XPATH = "//default-config/default";
	private static final String DEFAULT_OUTGOING_HANDLER_XPATH = "//defaultOutgoing/handler";
	private static final String DEFAULT_OUTGOING_DISPATCHER_XPATH = "//defaultOutgoing/dispatcher";
	
	private static final String DEFAULT_INCOMING_HANDLER_XPATH = "//defaultIncoming/handler";
	private static final String DEFAULT_INCOMING_DISPATCHER_XPATH = "//defaultIncoming/dispatcher";

	/**
	 * Uses a single slash because it is appended after a predicate, which selects the direct
	 * parameter children of the matched default element.
	 */
	private static final String DEFAULT_PARAMETER_XPATH = "/parameter";
	/**
	 * The leading double slash matches handler parameters at any depth of the per-UID document,
	 * not only directly under its root.
	 */
	private static final String HANDLER_PARAMETER_XPATH = "//handler/parameter";
	private static final String DISPATCHER_PARAMETER_XPATH = "//dispatcher/parameter";
	private static final String DESTINATION_XPATH = "//addressing/destination";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String VALUE_ATTRIBUTE = "value";
	private static final String DESTINATION_TYPE_ATTR = "type";
	private static final String IP = "ip";
	private static final String PORT = "port";
	
	private String CONFIG_FILE = "adaptor.xml";
	private String DEFAULT_CONFIG_FILE = "default-config.xml";
	/**
	 * Set once by the constructor and only read afterwards, by every getConfiguration call.
	 */
	private Document defaultConfigDoc = null;
	
	private static final Logger logger = Logger.getLogger(PluginConfigurationLoader.class);

	/**
	 * If the bundled default file cannot be read or parsed, construction fails with
	 * AdaptorConfigurationException.
	 */
	public PluginConfigurationLoader() {
		initDefaultConfigDoc();
	}
	
	@Override
	public IMessageProcessorConfiguration getConfiguration(ClassLoader loader, IMessageUID uid) {
		
		IMessageProcessorConfiguration conf = null;
		
		try {
			conf = readConfiguration(loader, uid);
			addDefaults(uid, conf);
			return conf;
		} catch (Exception e) {
			throw new AdaptorConfigurationException("Failed to read configuration", e);
		}
	}
	
	
	
	/**
	 * Builds one destination for each addressing/destination element, in document order. A missing
	 * type attribute, or any failure inside getDestination, is caught and rethrown as
	 * AdaptorConfigurationException.
	 */
	private List<IDestination> getDestinations(Node document) {
		List<IDestination> destinations = new ArrayList<IDestination>();
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			
			NodeList nodes = (NodeList)xpath.evaluate(DESTINATION_XPATH, document, XPathConstants.NODESET);
			for(int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element)nodes.item(i);
				String type = e.getAttributes().getNamedItem(DESTINATION_TYPE_ATTR).getTextContent();
				// A type other than HTTP or TCP fails the whole load.
				IDestination destination = getDestination(e, type);
				if(destination == null) {
					throw new AdaptorConfigurationException("Unsupported destination type - " + type);
				}
				destinations.add(destination);
			}	
			return destinations;
		} catch (Exception e) {
			throw new AdaptorConfigurationException("Failed to read configuration", e);
		}
	}
	
	/*
	 * Creates a document builder that does not resolve external entities.
	 */
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
	
	/**
	 * Reads through this class's own class loader, not the loader of the caller, so the default
	 * file has to be packaged with this class.
	 */
	private void initDefaultConfigDoc() {
		String prefix = this.getClass().getPackage().getName();
		// For this package this resolves to
		// com/sysavio/workflow/adaptor/conf/default-config.xml.
		String defaultResource = prefix.replace('.', '/') + "/" + DEFAULT_CONFIG_FILE;
		InputStream defaultStream = null;
		try {
			defaultStream = getClass().getClassLoader().getResourceAsStream(defaultResource);
			defaultConfigDoc = newDocumentBuilder().parse(defaultStream);
			
		} catch (IOException ioe) {
			throw new AdaptorConfigurationException("Failed to read default configuration file - " + defaultResource + ", maybe you haven't bundled it in the JAR?");
		} catch (Exception ex){
			throw new AdaptorConfigurationException("Failed to parse default configuration file - " + defaultResource);
		} finally {
			try {
				if(defaultStream != null) {
					defaultStream.close();
				}
			} catch (IOException e) {
				throw new AdaptorConfigurationException("Error closing stream while reading default configuration - " + defaultResource);
			}
		}
	}
	
	private IMessageProcessorConfiguration readConfiguration(ClassLoader loader, IMessageUID uid) throws XPathExpressionException{
		
		Node document = getConfigDoc(loader, uid);
		// Both sub-configurations are created even when no per-UID file exists, so the default
		// filling always has objects to write into.
		IHandlerConfiguration handlerConf = new HandlerConfigurationImpl(uid.getUID(), loader);
		IDispatcherConfiguration dispatcherConf = new DispatcherConfigurationImpl(uid.getUID(), loader);
		List<IDestination> destinations = new ArrayList<IDestination>();
		
		// A missing adaptor.xml gives null here, leaving empty handler and
		// dispatcher settings and no destinations for the defaults to fill.
		if(document != null){
			getSubConfiguration(HANDLER_PARAMETER_XPATH, document, handlerConf);
			getSubConfiguration(DISPATCHER_PARAMETER_XPATH, document, dispatcherConf);
			destinations = getDestinations(document);
		}
		
		return new MessageProcessorConfigurationImpl(handlerConf, dispatcherConf, destinations);
	}
	
	/**
	 * Each matching parameter element must carry both a name and a value attribute, or
	 * getNamedItem returns null and the read throws NullPointerException. When a name repeats, the
	 * last value wins because addParameter overwrites.
	 */
	private void getSubConfiguration(String subConfXPath, Node document, IConfiguration conf) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodes = null;
		
		try {
			nodes = (NodeList)xpath.evaluate(subConfXPath, document, XPathConstants.NODESET);	
		}catch(Exception e){
			throw new XPathExpressionException("could not evaluate:"+subConfXPath);
		}
		logger.debug("Parameters[" + subConfXPath + "]:");
		for(int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String name = node.getAttributes().getNamedItem(NAME_ATTRIBUTE).getNodeValue();
			String value = node.getAttributes().getNamedItem(VALUE_ATTRIBUTE).getNodeValue();
			logger.debug("\t" + name + ", " + value);
			conf.addParameter(name, value);
		}
	}
	
	private IDestination getDestination(Element e, String type) {
		IDestination destination = null;
		
		// The type is compared ignoring case, so "http" and "HTTP" both select an HTTP
		// destination.
		if(DeviceType.HTTP.toString().equalsIgnoreCase(type)) {
			// Only the first url element inside the destination is used; if there is none, item(0)
			// is null and reading its text fails.
			Node child = e.getElementsByTagName("url").item(0);
			String url = child.getTextContent();
			destination = new HTTPDevice(url);	
		} else if(DeviceType.TCP.toString().equalsIgnoreCase(type)) {
			Node child = e.getElementsByTagName("host").item(0);
			String ip = child.getAttributes().getNamedItem(IP).getTextContent();
			String port = child.getAttributes().getNamedItem(PORT).getTextContent();
			// A port attribute of "8080" becomes the int 8080. Non-numeric text throws
			// NumberFormatException, which getDestinations wraps.
			destination = new TCPDevice(ip, Integer.parseInt(port));
		}

		return destination;
	}
	
	private void addDefaults(IMessageUID uid, IMessageProcessorConfiguration conf) throws XPathExpressionException {
		IHandlerConfiguration handlerConf = conf.getHandlerConfiguration();
		IDispatcherConfiguration dispatcherConf = conf.getDispatcherConfiguration();
		// This must run before the parameter merge, because addDefaultParameters finds the default
		// block by a class name that may only exist after this call.
		addDefaultClassName(uid, conf);
		addDefaultParameters(uid, handlerConf);
		addDefaultParameters(uid, dispatcherConf);
	}
	
	/**
	 * The message direction chooses between the defaultOutgoing and defaultIncoming blocks. A
	 * class name that came from adaptor.xml is kept, and only an absent one is filled in.
	 */
	private void addDefaultClassName(IMessageUID uid, IMessageProcessorConfiguration conf) throws XPathExpressionException {
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		IHandlerConfiguration handlerConf = conf.getHandlerConfiguration();
		IDispatcherConfiguration dispatchConf = conf.getDispatcherConfiguration();
		
		// Use the default classname for a dispatcher or handler if none is specified
		if(uid.isMessageOutgoing()) {
			if(handlerConf.getParameterValue(HandlerParameter.CLASS_NAME) == null) {
				String expression = DEFAULT_OUTGOING_HANDLER_XPATH + "/@classname";
				// Evaluating as NODE returns the classname attribute of the first matching
				// element, or null if the default file defines none. getTextContent then throws,
				// and getConfiguration reports that failure.
				Node node = (Node)xpath.evaluate(expression, defaultConfigDoc, XPathConstants.NODE);
				handlerConf.addParameter(HandlerParameter.CLASS_NAME.toString(), node.getTextContent());
			}
			if(dispatchConf.getParameterValue(DispatcherParameter.CLASS_NAME) == null) {
				String expression = DEFAULT_OUTGOING_DISPATCHER_XPATH + "/@classname";
				Node node = (Node)xpath.evaluate(expression, defaultConfigDoc, XPathConstants.NODE);
				dispatchConf.addParameter(DispatcherParameter.CLASS_NAME.toString(), node.getTextContent());
			}
		} else {
			if(handlerConf.getParameterValue(HandlerParameter.CLASS_NAME) == null) {
				String expression = DEFAULT_INCOMING_HANDLER_XPATH + "/@classname";
				Node node = (Node)xpath.evaluate(expression, defaultConfigDoc, XPathConstants.NODE);
				handlerConf.addParameter(HandlerParameter.CLASS_NAME.toString(), node.getTextContent());
			}
			if(dispatchConf.getParameterValue(DispatcherParameter.CLASS_NAME) == null) {
				String expression = DEFAULT_INCOMING_DISPATCHER_XPATH + "/@classname";
				Node node = (Node)xpath.evaluate(expression, defaultConfigDoc, XPathConstants.NODE);
				dispatchConf.addParameter(DispatcherParameter.CLASS_NAME.toString(), node.getTextContent());
			}
		}
	}
	
	private void addDefaultParameters(IMessageUID uid, IConfiguration conf) throws XPathExpressionException {
		StringBuilder builder = new StringBuilder();

		String expression = builder.
								append(DEFAULT_CONFIGURATION_ROOT_XPATH).
								append("[@classname='").
								append(conf.getParameterValue(HandlerParameter.CLASS_NAME.toString())).
								append("']").
								append(DEFAULT_PARAMETER_XPATH).
								toString();
		
		XPath xpath = XPathFactory.newInstance().newXPath();

		NodeList nodes = (NodeList)xpath.evaluate(expression, defaultConfigDoc, XPathConstants.NODESET);	

		for(int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String name = node.getAttributes().getNamedItem(NAME_ATTRIBUTE).getNodeValue();
			String value = node.getAttributes().getNamedItem(VALUE_ATTRIBUTE).getNodeValue();

			// Because a copied name is no longer null, a name listed twice in the same default
			// block keeps its first value.
			if(conf.getParameterValue(name) == null) {

				logger.debug("\t Adding default parameter: " + name + ", " + value);
				conf.addParameter(name, value);
			}
		}
	}
	
	
	private Document getConfigDoc(ClassLoader loader, IMessageUID uid){
		Document messageConfig = null;
		// For example, uid "abc" is looked up as "adaptor/abc/adaptor.xml" through the given
		// loader.
		String resource = "adaptor/" + uid.getUID() + "/" + CONFIG_FILE;
		
		InputStream stream = null;
		try{
			
			// Uses the class loader passed in by the caller, so each caller finds the adaptor.xml
			// visible to its own loader.
			stream = loader.getResourceAsStream(resource);
			messageConfig = newDocumentBuilder().parse(stream);
				
		 } catch (Exception ex){
			// A file that exists but cannot be read or parsed fails the load; a missing file is
			// only logged at debug level and null is returned, so a uid without its own file runs
			// on defaults.
			if(stream != null) {
				throw new AdaptorConfigurationException("Failed to parse configuration file - " + resource + " for UID:" + uid, ex);
			}
			logger.debug("Failed to read configuration file - " + resource + " for UID:" + uid, ex);
		} finally {
			// Closing happens on both paths; a failure to close throws from finally and replaces
			// whatever the method would have returned or thrown.
			try {
				if(stream != null) {
					stream.close();
				}
			} catch(IOException iex) {
				throw new AdaptorConfigurationException("Error closing stream while reading cofiguration - " + resource);			
			}
		}
		return messageConfig;
	}
}
