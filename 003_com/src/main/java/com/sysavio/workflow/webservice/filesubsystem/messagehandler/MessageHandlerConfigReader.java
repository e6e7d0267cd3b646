/*
 * Loads the message handler configuration from an XML resource beside this class into a map keyed
 * by trimmed message UID. A namespace-aware DocumentBuilderFactory is built once when the class
 * loads, and it gets the configuration schema attached when that schema can be loaded. Each
 * readConfiguration call creates a new DocumentBuilder from it and finds the root configuration
 * element by namespace. Each MessageHandler element is then handed to parseMessageHandler, which
 * stores its UID, isSynchronous attribute and handler class name as a MessageConfiguration. Any
 * exception raised while reading is rethrown as MessageHandlerConfigurationException.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class MessageHandlerConfigReader {
  /**
   * Both resource names are relative, so Class.getResourceAsStream resolves them inside this
   * class's package on the classpath.
   */
  private static final String MH_CONFIG_FILE = "messageconfiguration.xml";
  private static final String MH_CONFIG_SCHEMA_FILE = "messagehandlerconfiguration.xsd";
  
  private static final String MH_CONFIG_NAMESPACE =
    "http://www.tandergtv.com/workflow/filesubsystem/messagehandlerconfiguration";
  private static final String MESSAGE_HANDLER_CONFIGURATION_ELEMENT = "MessageHandlerConfiguration";
  private static final String MESSAGE_HANDLER_ELEMENT = "MessageHandler";
  private static final String MESSAGE_UID_ELEMENT = "MessageUID";
  private static final String MESSAGE_SYNC_MODE_ATTRIBUTE = "isSynchronous";
  private static final String CLASS_NAME_ELEMENT = "MessageHandlerClassName";
  
  private static final Logger logger = Logger.getLogger(MessageHandlerConfigReader.class);
  /**
   * Built once during class initialization and shared by every readConfiguration call; a schema
   * load failure here is only logged.
   */
  private static final DocumentBuilderFactory DOM_FACTORY = initializeDOMFactory();
  
  private MessageHandlerConfigReader() {
    //cannot instantiate
  }
  
  /**
   * Reads the configuration XML file for message handler configuration and creates
   * a map of message uid's to the {@link MessageConfiguration} object that describes
   * the message.
   * 
   * @return a map of Message UID to the configuration for its message.
   * @throws MessageHandlerConfigurationException if the configuration XML cannot be read.
   */
  static Map<String, MessageConfiguration> readConfiguration()
  throws MessageHandlerConfigurationException {
    // A new map is built on each call, so repeated calls reread the resource rather than sharing
    // state.
    Map<String, MessageConfiguration> configMap = new HashMap<String, MessageConfiguration>();
    Class readerClass = MessageHandlerConfigReader.class;
    
    InputStream configStream = null;
    try {
      // If the resource is absent this stream is null, and parse then throws
      // IllegalArgumentException, which the generic catch below reports as a parse failure.
      configStream = readerClass.getResourceAsStream(MH_CONFIG_FILE);
      
      DocumentBuilder domBuilder = DOM_FACTORY.newDocumentBuilder();
      Document configDoc = domBuilder.parse(configStream);
      
      Element messageConfigList = null;
      NodeList childNodes = configDoc.getElementsByTagNameNS(MH_CONFIG_NAMESPACE,
          MESSAGE_HANDLER_CONFIGURATION_ELEMENT);
      // The root is looked up by namespace and local name. If no element matches,
      // messageConfigList stays null and the next lookup fails into the generic catch.
      if((childNodes != null) && (childNodes.getLength() > 0)) {
        messageConfigList = (Element) childNodes.item(0);
      }
      //now can query for the individual message handler elements
      childNodes = messageConfigList.getElementsByTagName(MESSAGE_HANDLER_ELEMENT);
      // MessageHandler elements are visited in document order, so a later element with the same
      // UID replaces the earlier one in the map.
      for(int index = 0; index < childNodes.getLength(); index++) {
        Element childElement = (Element)childNodes.item(index);
        parseMessageHandler(childElement, configMap);
      }
      
      return configMap;
    } catch(ParserConfigurationException ex) {
      String msg = "Failed to create the DocumentBuilder to parse the Message Handler " +
          "Configuration File.";
      throw new MessageHandlerConfigurationException(msg, ex);
    } catch(SAXException ex) {
      String msg = "Failed to load the Message Handler Configuration File or Schema, " +
          "the XML configuration is not valid.";
      throw new MessageHandlerConfigurationException(msg, ex);
    } catch(IOException ex) {
      String msg = "Failed to read the Message Handler Configuration File or Schema.";
      throw new MessageHandlerConfigurationException(msg, ex);
    } catch(Exception ex) {
      // Catches everything else, including null-element failures from missing root or child
      // elements, so callers only ever see the configuration exception.
      String msg = "Failed to parse the Message Handler Configuration File.";
      throw new MessageHandlerConfigurationException(msg, ex);
    } finally {
      // The stream is closed only when it was obtained, whether parsing succeeded or failed.
      if(configStream != null) {
        try {
          configStream.close();
        } catch(IOException ex) {
          //ignore, the configuration has already been read
        }
      }
    }
  }
  
  private static void parseMessageHandler(Element handlerElement,
      Map<String, MessageConfiguration> configMap) {
    //first parse out the uid, and sync mode
    Element element = getChildElement(handlerElement, MESSAGE_UID_ELEMENT);
    // Surrounding whitespace is trimmed so the key matches the trimmed UID used for later lookups.
    String messageUID = element.getTextContent();
    if(messageUID != null) {
      messageUID = messageUID.trim();
    }
    String synchValue = element.getAttribute(MESSAGE_SYNC_MODE_ATTRIBUTE);
    // parseBoolean yields true only for "true" in any case. A missing attribute gives the DOM's
    // empty value and so false, overriding MessageConfiguration's synchronous default.
    boolean synchronous = Boolean.parseBoolean(synchValue);
    
    element = getChildElement(handlerElement, CLASS_NAME_ELEMENT);
    String className = element.getTextContent();
    if(className != null) {
      className = className.trim();
    }
    
    MessageConfiguration config = new MessageConfiguration(messageUID, synchronous);
    config.setHandlerClassName(className);
    configMap.put(messageUID, config);
  }
  
  private static Element getChildElement(Element element, String childElementName) {
    // Unlike the root lookup, this matches by qualified tag name and searches all descendants. It
    // returns the first match in document order, or null when there is none.
    NodeList list = element.getElementsByTagName(childElementName);
    return (Element)list.item(0);
  }
  
  /**
   * Initialize a DOM factory for creating DOM Document objects from the XML configuration
   * file.
   * 
   * @return the initialized DOM document factory.
   */
  private static DocumentBuilderFactory initializeDOMFactory() {
    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required for the getElementsByTagNameNS lookup of the root element.
    domFactory.setNamespaceAware(true);
    
    //add the schema to the DOM builder
    InputStream schemaStream = null;
    try {
      SchemaFactory schemaFactory = SchemaFactory.newInstance(
          XMLConstants.W3C_XML_SCHEMA_NS_URI);
      schemaStream = MessageHandlerConfigReader.class
        .getResourceAsStream(MH_CONFIG_SCHEMA_FILE);
      Source schemaFile = new StreamSource(schemaStream);
      Schema schema = schemaFactory.newSchema(schemaFile);
      domFactory.setSchema(schema);
    } catch(SAXException ex) {
      // Without a schema, the configuration is parsed unvalidated instead of failing class
      // initialization.
      logger.warn("Failed to load the XML Schema for the Message Handler Configuration, " +
          "will not validate the Message Handler Configuration XML document.", ex);
    } finally {
      if(schemaStream != null) {
        try {
          schemaStream.close();
        } catch(IOException ex) {
          //ignore, the schema has already been read
        }
      }
    }
    return domFactory;
  }
}
