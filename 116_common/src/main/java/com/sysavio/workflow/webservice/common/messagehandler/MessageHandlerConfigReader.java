package com.sysavio.workflow.webservice.common.messagehandler;

import com.sysavio.workflow.webservice.common.exception.MessageHandlerConfigurationException;
import com.sysavio.workflow.webservice.common.util.FileExistenceCheckPathParameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *    The purpose of this class is to read and parse the XML configuration
 *    file for the message handlers.  The configuration file and its schema
 *    are loaded from the classpath, relative to the configuration directory
 *    passed in.
 *    The configuration file is read only through the <b>readConfiguration</b> method.
 *    This class is <b>final</b>.
 */
public final class MessageHandlerConfigReader {
	/**
	 *  The name of the messages configuration file.
	 */
	private static final String MH_CONFIG_FILE  = "messageconfiguration.xml";
	/**
	 *  The name of the messages configuration file schema.
	 */	
	private static final String MH_CONFIG_SCHEMA_FILE  = "messagehandlerconfiguration.xsd";
	/**
	 *  Constant spelling for the message-handler-configuration.
	 */
	private static final String MESSAGE_HANDLER_CONFIGURATION_ELEMENT = "MessageHandlerConfiguration";
	/**
	 *  Constant spelling for the message-handler element.
	 */
	private static final String MESSAGE_HANDLER_ELEMENT               = "MessageHandler";
	/**
	 *  Constant spelling for the message UID element.
	 */
	private static final String MESSAGE_UID_ELEMENT                   = "MessageUID";
	/**
	 *  Constant spelling for the message asynchronous mode element.
	 */
	private static final String MESSAGE_ASYNC_MODE_ELEMENT            = "Async";
	/**
	 *  Constant spelling for the message asynchronous response UID attribute.
	 */
	private static final String MESSAGE_ASYNC_RESPONSE_UID_ATTR       = "responseUID";
	/**
	 *  Constant spelling for the message handler class name element.
	 */
	private static final String CLASS_NAME_ELEMENT                    = "MessageHandlerClassName";
	/**
	 *  Constant spelling for the message file existence check mode element.
	 */
	private static final String MESSAGE_FILE_EXISTENCE_CHECK_MODE_ELEMENT = "FileExistenceCheck";
	/**
	 *  Constant spelling for the message path parameter element, simply PathParam.
	 */
	private static final String MESSAGE_PATH_PARAM_ELEMENT      = "PathParam";
	/**
	 *  Constant spelling for the message path parameter name attribute.
	 */
	private static final String MESSAGE_PATH_PARAM_NAME_ATTR            		  = "name";
	/**
	 *  Constant spelling for the message path parameter checkDirectoryOnly attribute.
	 */
	private static final String MESSAGE_PATH_PARAM_CHECK_DIRECTORY_ONLY_ATTR      = "checkDirectoryOnly";	
	/**
	 *  Object reference to the log4j logging object, set to this class. 
	 */
	private static final Logger logger = Logger.getLogger(MessageHandlerConfigReader.class);
	/**
	 *  Object reference to the shared DOM factory DocumentBuilderFactory, created lazily with schema validation.
	 *  The DocumentBuilder it creates is not thread safe, so ensure each thread has its own instance.
	 */
	private static DocumentBuilderFactory documentBuilderFactory;
	
	/**
	 *     Private default constructor for this utility singleton class.
	 */
	private MessageHandlerConfigReader() {
		// default constructor
	}
	
	/*******************************************************************
	 *  Method that returns the shared DOM factory used to parse the xml
	 *  configuration files, creating it on first use.
	 *  The returned {@link DocumentBuilderFactory} is initialized with schema validation
	 *  when the schema could be loaded.
	 *  @param configDir {@link String} value indicating the directory relative to the classpath to look for the configuration and schema files.
	 *  @return {@link DocumentBuilderFactory} instantiated Document Builder Factory object.
	 */
	private static DocumentBuilderFactory getDocumentBuilderFactory(String configDir) {
		if ( documentBuilderFactory == null ) {
			// The factory is built once, from the configDir of the first call. Later calls with
			// another directory still use the schema, or lack of one, found by that first call.
			documentBuilderFactory = initializeDOMFactory(configDir);
		}
		return documentBuilderFactory;
	}

	
	/*********************************************************************
	 *   This method should be called once and initially for this class to
	 *   try and load the message handler configuration file. This method
	 *   retrieves the configuration element from the XML document. Once
	 *   there is a reference to the element, this method will take each
	 *   message handler element and read each internal element of the
	 *   message handler XML element to construct a MessageConfiguration
	 *   object.  This object will be added to a map that will be returned.
	 *   This method will return a Map<String,MessageConfiguration> where the <br/>
	 *   ==========MAPPINGS===========<br/>
	 *   Key == Workflow Message UID<br/>
	 *   Value == MessageConfiguration Object<br/>
	 *   @param configNameSpace {@link String} represents the XML namespace of the configuration document to request specific element information from a configuration document.
	 *   @param configDir {@link String} value indicating the directory relative to the classpath to look for the configuration and schema files.
	 *   @return {@link Map} of message UIDs to the configured information about each Workflow message.
	 *   @throws MessageHandlerConfigurationException if the any part of the XML document cannot be parsed of some artifact is not present.
	 */
	static Map<String, MessageConfiguration> 
	readConfiguration(String configNameSpace, String configDir) throws MessageHandlerConfigurationException {
		// Create a map for all the configured messages
		Map<String, MessageConfiguration> configMap = new HashMap<String,MessageConfiguration>();
		// Try and read in the configuration file
		InputStream configStream = null;
		try {
		    // Open the InputStream for the XML file passed to this service, Note: the file name & location is constant.         
            configStream = MessageHandlerConfigReader.class.getClassLoader().getResourceAsStream(configDir + MH_CONFIG_FILE);
            // Each call gets its own DocumentBuilder from the shared factory, because a builder
            // must not be used by two threads at once.
            DocumentBuilder domBuilder = getDocumentBuilderFactory(configDir).newDocumentBuilder();
            // Schema validation errors are raised as exceptions so invalid configuration is rejected.
            domBuilder.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException ex) {
                    logger.warn("Warning while parsing the Message Handler Configuration File.", ex);
                }
                public void error(SAXParseException ex) throws SAXException {
                    throw ex;
                }
                public void fatalError(SAXParseException ex) throws SAXException {
                    throw ex;
                }
            });
            // If the resource is not on the classpath, configStream is null. parse then throws
            // IllegalArgumentException, which the generic catch at the end reports as a parse
            // failure.
            Document configDoc = domBuilder.parse( configStream );
         	
        	// Get the list of all Message Handler Configuration Elements
        	NodeList  childNodes = configDoc.getElementsByTagNameNS(configNameSpace, MESSAGE_HANDLER_CONFIGURATION_ELEMENT);
			// make sure the Root Node exists in the DOM configuration document
        	Element messageConfigList = (Element)childNodes.item(0);
        	// If the namespaced root element is absent, childNodes stays the empty list from the
        	// namespace search. The loop then runs zero times and an empty map is returned rather
        	// than an error.
        	if ( messageConfigList != null ) childNodes = messageConfigList.getElementsByTagName(MESSAGE_HANDLER_ELEMENT);
        	
			// if the node list is not null, then loop through all the nodes
			if ( childNodes != null ) {
				// Loop through node list to get each message handler configuration
				for (int index = 0; index < childNodes.getLength(); index++) {
					// get the message handler element
					Element childElement = (Element)childNodes.item(index);
					// Parse the Message Handler configuration
					parseMessageHandler(childElement, configMap);
				} // end for loop looping through individual message handler configuration
			}
			
			// return the map of message handler configurations
			return configMap;
			
        } catch (ParserConfigurationException ex) {
        	String msg = "Failed to create the DocumentBuilder " +
        			
        			"to parse the Message Handler Configuration File.";
            throw new MessageHandlerConfigurationException(msg,ex);
        	
        } catch (SAXException ex) {
        	// SAXException covers malformed XML and a failed schema load during parsing.
        	String msg = "Failed to load the Message Handler Configuration File or Schema, the XML configuration is not valid.";
            throw new MessageHandlerConfigurationException(msg,ex);
            
        } catch (IOException ex) {
        	String msg = "Failed to read the Message Handler Configuration File or Schema.";
            throw new MessageHandlerConfigurationException(msg,ex);
        } catch (Exception ex) {
        	// This catches everything not handled above, including a NullPointerException from a
        	// handler that lacks a required element. All such failures surface as a configuration
        	// exception.
        	String msg = "Failed to parse the Message Handler Configuration File.";
            throw new MessageHandlerConfigurationException(msg,ex);
        } finally {
        	IOUtils.closeQuietly(configStream);
        }
	}
	
	/****************************************************************
	 *   This method handles parsing out the elements from the DOM
	 *   element that is passed to it.  Then it adds the MessageConfiguration
	 *   model object to the configuration map.  The format of
	 *   the Message Handler element is:<br/>
	 *   ========XML=Handler=Format=========<br/>
	 *   &lt;MessageHandler&gt;<br/>
	 *      &lt;MessageUID&gt; Workflow Message UID &lt;/MessageUID&gt;<br/>
	 *      &lt;MessageHandlerClassName&gt; Handler Qualified Class Name &lt;/MessageHandlerClassName&gt;<br/>
	 *      &lt;Async responseUID="" /&gt;<br/>
	 *      &lt;FileExistenceCheck&gt; &lt;PathParam name="" checkDirectoryOnly="" /&gt; &lt;/FileExistenceCheck&gt;<br/>
	 *   &lt;/MessageHandler&gt;<br/>
	 *   ====================================
	 *   @param handlerElement {@link Element} the message handler XML element.
	 *   @param configMap {@link Map<String,MessageConfiguration>} the configuration All message configurations are added to.
	 */
	private static void parseMessageHandler(Element handlerElement, Map<String, MessageConfiguration> configMap) {
		// MessageUID and MessageHandlerClassName are required. If either is missing,
		// getChildElement returns null and the getTextContent call throws, which aborts the whole
		// read.
		String messageUID;
		// Both values are trimmed before storing, and the factory trims incoming UIDs to match.
		// Two handlers with the same UID leave only the later one in the map.
		String className;
		// get the workflow message element
		Element element = getChildElement(handlerElement, MESSAGE_UID_ELEMENT);
		// read the message UID
		messageUID = element.getTextContent();
		// trim it if not null
		if ( messageUID != null ) 
			messageUID = messageUID.trim();
	
		
		// get the handler class name element
		element = getChildElement(handlerElement, CLASS_NAME_ELEMENT);
		// read the handler class name
		className = element.getTextContent();
		// trim it if not null
		if ( className != null ) className = className.trim();
		// Create the message configuration model object
		MessageConfiguration config = new MessageConfiguration(messageUID);
		config.setHandlerClassName(className);
		
		// Get the message async/sync handler configuration, just fail silently.
		element = getChildElement(handlerElement, MESSAGE_ASYNC_MODE_ELEMENT);
		// if not null then set the message to asynchronous
		if ( element != null ) { 
			// Get the response UID
			String responseUID = element.getAttribute( MESSAGE_ASYNC_RESPONSE_UID_ATTR );
			// getAttribute returns an empty string, not null, when responseUID is absent. A bare
			// Async element therefore makes the message asynchronous with an empty response UID.
			config.setResponseUID(responseUID);
			
			// Set the asynchronous mode
			config.setSynchronous(false);
		}
		
		// Get the message file existence check configuration, just fail silently.
		element = getChildElement(handlerElement, MESSAGE_FILE_EXISTENCE_CHECK_MODE_ELEMENT);
		// if not null then set the message file existence check parameters, just fail silently and do not check for file existence.
		if ( element != null ) { 
			 // getElementsByTagName searches all descendants, not just direct children. A
			 // FileExistenceCheck element with no PathParam still enables the check, with an empty
			 // parameter list.
			 NodeList  pathParams = element.getElementsByTagName(MESSAGE_PATH_PARAM_ELEMENT);
			 // Loop through the node list of path parameters and add them to the configuration.
             for (int index = 0 ; index < pathParams.getLength() ; index++ ) {
            	 Element pathParamElement = (Element)pathParams.item(index);
            	 String pathParamName = pathParamElement.getAttribute( MESSAGE_PATH_PARAM_NAME_ATTR );
            	 // parseBoolean yields true only for "true" in any case. A missing or misspelled
            	 // attribute means a full file check rather than a directory-only check.
            	 boolean checkDirectoryOnly = Boolean.parseBoolean(pathParamElement.getAttribute(MESSAGE_PATH_PARAM_CHECK_DIRECTORY_ONLY_ATTR));
            	 
            	 // Create and add the new path parameter.
            	 FileExistenceCheckPathParameter pathParameter = new FileExistenceCheckPathParameter(pathParamName);
            	 pathParameter.setCheckDirectoryOnly(checkDirectoryOnly);
            	 config.addPathParam(pathParameter);
             } // end for

			
			// Set the check for file existence
			config.setCheckFileExist(true);
		}
		
		
		// add the message configuration model object to the configuration map
		configMap.put(messageUID, config);
	}
	
	
	/*****************************************************************************
	 *   This method is used any time node lists are retrieved from the DOM
	 *   XML document. It simply gets the first element from the node list that
	 *   corresponds to the child element name passed in.
	 *   @param element {@link Element} parent element to search within.
	 *   @param childElementName {@link String} name of the element to locate within the DOM document.
	 *   @return {@link Element} DOM Element object, null if not found.
	 */
	private static Element getChildElement(Element element, String childElementName) {
		// Get the node list for the element
		NodeList list = element.getElementsByTagName(childElementName);
		// Return only the first node, since the XML from which this was derived only allows one child
        return (Element)list.item(0);		
	}
	
	/**************************************************************************
	 *  Method that creates a new DOM Document Builder Factory to parse any xml
	 *  configuration files for the service.
	 *  If the schema cannot be loaded, a warning is logged and the factory
	 *  is returned without schema validation.
	 *  @param  configDir {@link String} directory relative to the classpath to the schema to use when creating the DOM document builder factory.
	 *  @return {@link DocumentBuilderFactory} instantiated Document Builder Factory object.
	 */
	private static DocumentBuilderFactory initializeDOMFactory(String configDir) {
		// Create a DocumentBuilder Factory
    	DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    	
    	// Set namespace aware to true
    	domFactory.setNamespaceAware(true);
    	
    	// Set up the schema for the DOM document validation
		InputStream schemaStream = null;
		try {	
			// This is the standard W3C XML Schema language identifier, the same value as
			// XMLConstants.W3C_XML_SCHEMA_NS_URI.
			SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			// Open the InputStream for the XSD schema file passed to this service, Note: the file name & location is constant.         
            schemaStream= MessageHandlerConfigReader.class.getClassLoader().getResourceAsStream(configDir + MH_CONFIG_SCHEMA_FILE);
   	        // Create a schema
			Source schemaFile = new StreamSource(schemaStream);
			Schema schema = schemaFactory.newSchema(schemaFile);
			// Set the schema for the DOM document factory
			domFactory.setSchema(schema);
        } catch (SAXException ex) {
        	// Only SAXException is tolerated here. The factory is still namespace-aware but parses
        	// without validation, so structural errors show up later as missing elements.
        	logger.warn("Failed to load the XML Schema for the Message Handler Configuration, " +
        			    "will not validate the Message Handler Configuration XML document.", ex);
        } finally {
        	IOUtils.closeQuietly(schemaStream);
        }
     	
		// return the DOM Factory
		return domFactory;
	}
}
