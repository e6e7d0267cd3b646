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

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads in and parses XML configuration file to build the collection of message
 * configuration entries.
 */
public final class MessageHandlerConfigReader {

    /** the message configuration file. */
    private static final String MH_CONFIG_FILE = "messageconfiguration.xml";
    /** the message configuration xsd. */
    private static final String MH_CONFIG_SCHEMA_FILE = "messagehandlerconfiguration.xsd";

    /** the message configuration namespace. */
    private static final String MH_CONFIG_NAMESPACE = "http://www.tandergtv.com/workflow/filesubsystem/messagehandlerconfiguration";

    /** the MessageHandlerConfiguration XML root element. */
    private static final String MESSAGE_HANDLER_CONFIGURATION_ELEMENT = "MessageHandlerConfiguration";
    /** the MessageHandler XML element. */
    private static final String MESSAGE_HANDLER_ELEMENT = "MessageHandler";
    /** the MessageUID XML element. */
    private static final String MESSAGE_UID_ELEMENT = "MessageUID";
    /** the isSynchronous XML attribute. */
    private static final String MESSAGE_SYNC_MODE_ATTRIBUTE = "isSynchronous";
    /** the MessageHandlerClassName that name of the class to handle the operation. */
    private static final String CLASS_NAME_ELEMENT = "MessageHandlerClassName";

    /** the logger. */
    private static final Logger logger = Logger.getLogger(MessageHandlerConfigReader.class);

    /** the dom factory used to build the configuration documents. */
    private static final DocumentBuilderFactory DOM_FACTORY = initializeDOMFactory();

    /**
     * Instantiates a new message handler configuration reader.
     */
    private MessageHandlerConfigReader() {
    }

    /**
     * Reads the configuration for the message handler and returns a map of the uids
     * to the corresponding handler configuration entry.
     * 
     * @return the map of updated message configurations.
     * @throws MessageHandlerConfigurationException
     *             the message handler configuration exception
     */
    static Map<String, MessageConfiguration> readConfiguration() throws MessageHandlerConfigurationException {
        Map<String, MessageConfiguration> configMap = new HashMap<String, MessageConfiguration>();
        Class configClass = MessageHandlerConfigReader.class;
        InputStream configStream = null;
        try {
            configStream = configClass.getResourceAsStream(MH_CONFIG_FILE);
            DocumentBuilder domBuilder = DOM_FACTORY.newDocumentBuilder();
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
            Document configDoc = domBuilder.parse(configStream);
            Element messageConfigList = null;

            // locate the primary configuration node containing all the messages:
            NodeList childNodes = configDoc.getElementsByTagNameNS(MH_CONFIG_NAMESPACE,
                    MESSAGE_HANDLER_CONFIGURATION_ELEMENT);
            if ((childNodes != null) && (childNodes.getLength() > 0)) {
                messageConfigList = (Element) childNodes.item(0);
            }

            // get a list of all the message handler elements:
            childNodes = messageConfigList.getElementsByTagName(MESSAGE_HANDLER_ELEMENT);

            // process each entry and convert into a MessageConfiguration object:
            for (int index = 0; index < childNodes.getLength(); index++) {
                Element childElement = (Element) childNodes.item(index);
                parseMessageHandler(childElement, configMap);
            }

        } catch (ParserConfigurationException ex) {
            String msg = "Failed to create the DocumentBuilder to parse the Message Handler Configuration File.";
            throw new MessageHandlerConfigurationException(msg, ex);
        } catch (SAXException ex) {
            String msg = "Failed to load the Message Handler Configuration File or Schema, "
                    + "the XML configuration is not valid.";
            throw new MessageHandlerConfigurationException(msg, ex);
        } catch (IOException ex) {
            String msg = "Failed to read the Message Handler Configuration File or Schema.";
            throw new MessageHandlerConfigurationException(msg, ex);
        } catch (Exception ex) {
            String msg = "Failed to parse the Message Handler Configuration File.";
            throw new MessageHandlerConfigurationException(msg, ex);
        } finally {
            IOUtils.closeQuietly(configStream);
        }

        return configMap;
    }

    /**
     * Parses the message handler element and update the configuration map with the
     * values read from the element.
     * 
     * @param handlerElement
     *            the handler element whose values will be read.
     * @param configMap
     *            the configuration map that will be updated.
     */
    private static void parseMessageHandler(Element handlerElement, Map<String, MessageConfiguration> configMap) {
        Element element = getChildElement(handlerElement, MESSAGE_UID_ELEMENT);
        String messageUID = element.getTextContent();
        if (messageUID != null) {
            messageUID = messageUID.trim();
        }

        String synchValue = element.getAttribute(MESSAGE_SYNC_MODE_ATTRIBUTE);

        boolean synchronous = Boolean.parseBoolean(synchValue);

        element = getChildElement(handlerElement, CLASS_NAME_ELEMENT);
        String className = element.getTextContent();
        if (className != null) {
            className = className.trim();
        }

        MessageConfiguration config = new MessageConfiguration(messageUID, synchronous);
        config.setHandlerClassName(className);

        configMap.put(messageUID, config);

    }

    /**
     * Gets the child element from the parent element that has the provided name.
     * This method will return the first child element that matches the specified
     * name.
     * 
     * @param element
     *            the parent element.
     * @param childElementName
     *            the child element name.
     * @return the child element.
     */
    private static Element getChildElement(Element element, String childElementName) {
        NodeList list = element.getElementsByTagName(childElementName);
        return (Element) list.item(0);
    }

    /**
     * Initializes the DOMFactory used for building the message handler
     * configurations. This method will enable namespace aware, and load in the
     * schema used to validate the configuration file on load.
     * 
     * @return the intialized DOM Factory instance.
     */
    private static DocumentBuilderFactory initializeDOMFactory() {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        // integrate validation with the XML schema onto the XML File used to
        // configure the message handlers.
        InputStream schemaStream = null;
        try {
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schemaStream = MessageHandlerConfigReader.class.getResourceAsStream(MH_CONFIG_SCHEMA_FILE);
            Source schemaFile = new StreamSource(schemaStream);
            Schema schema = schemaFactory.newSchema(schemaFile);
            domFactory.setSchema(schema);
        } catch (SAXException ex) {
            logger.warn("Failed to load the XML Schema for the Message Handler Configuration, will not validate "
                    + "the Message Handler Configuration XML document.", ex);
        } finally {
            IOUtils.closeQuietly(schemaStream);
        }

        return domFactory;
    }

}
