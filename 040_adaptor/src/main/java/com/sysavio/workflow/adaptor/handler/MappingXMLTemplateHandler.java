/*
 * Maps workflow messages to and from XML through templates chosen by direction. process converts
 * the message with WPCLConverter to learn whether it is outgoing and stores that in
 * isMessageTypeOutgoing. Outgoing messages have the ${name} placeholders of the outgoing template
 * filled from their Parameter elements and are wrapped in a SOAP envelope. Incoming messages go
 * through generateOutputXML with the incoming mapping and template. postProcess picks its mapping
 * from the stored flag, so it must run on the same instance after the matching process call.
 */
package com.sysavio.workflow.adaptor.handler;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.WPCLConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MappingXMLTemplateHandler extends XMLTemplateHandler {

    private static final String OUTGOING_TEMPLATE_FILE_PATH = "template/outgoing.xml";
    private static final String INCOMING_TEMPLATE_FILE_PATH = "template/incoming.xml";
    private static final String INCOMING_MAPPING_FILE_PATH = "mapping/incoming.xml";
    private static final String PARAMETER_NAME_TAG = "Name";
    private static final String PARAMETER_VALUE_TAG = "Value";
    private static final String PARAMETER_XPATH = "//Parameter";

    private static final Logger LOGGER = Logger.getLogger(MappingXMLTemplateHandler.class);

    /**
     * Its own XML declaration comes first, so generateXMLFromVariableMapping strips the template's
     * declaration before the mapped XML is placed after this header.
     */
    private static final String SOAP_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
        + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
        + "<soapenv:Body>";

    private static final String SOAP_FOOTER = "</soapenv:Body></soapenv:Envelope>";

    /**
     * Written by each process call and read by the next postProcess call, so it carries direction
     * between the two phases of one exchange.
     */
    boolean isMessageTypeOutgoing = false;

    public MappingXMLTemplateHandler() {

    }

    public MappingXMLTemplateHandler(IHandlerConfiguration conf) {
        super(conf);
    }

    /**
     * Each //Parameter in the input replaces every ${Name} in the template. Example: <Parameter
     * Name="var1"><Value>a&b</Value></Parameter> turns ${var1} into a&amp;b. Placeholders with no
     * matching parameter are left unchanged.
     */
    private String generateXMLFromVariableMapping(String inputContent) throws HandlerException {
        String template = this.getTemplate();
        Document source = getDOMDocumentFromString(inputContent);

        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList parameterList = null;

        try {
            parameterList = (NodeList) xPath.evaluate(PARAMETER_XPATH, source, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new HandlerException("Failed to transform document", e);
        }

        // For each parameter element in the document, replace corresponding parameter name values in the template
        String ret = template;
        for (int i = 0; i < parameterList.getLength(); i++) {
            Element parameter = (Element) parameterList.item(i);
            String name = parameter.getAttribute(PARAMETER_NAME_TAG);
            NodeList list = parameter.getElementsByTagName(PARAMETER_VALUE_TAG);
            // The text of the first Value element is used, empty when the Value is empty or absent;
            // the Value attribute is not read.
            String value = list.getLength() > 0 ? list.item(0).getTextContent() : "";
            // Values are XML-escaped before insertion. With duplicate names, the first parameter
            // replaces every occurrence and later ones find nothing left to replace.
            ret = ret.replace("${" + name + "}", StringEscapeUtils.escapeXml(value));
        }
        
        // get rid of xml declaration
        int index = ret.indexOf("?>");
        if (index != -1) {
            ret = ret.substring(index + 2);
        }

        return ret;
    } 

    /**
     * The outgoing template is loaded through the configuration's class loader from
     * getConfigPath() plus template/outgoing.xml and read fresh on every call. InputStreamReader
     * decodes it with the platform default charset.
     */
    private String getTemplate() throws HandlerException {
        ClassLoader classLoader = getConfiguration().getClassLoader();
        BufferedReader templateReader = new BufferedReader(new InputStreamReader(
                classLoader.getResourceAsStream(getConfigPath() + OUTGOING_TEMPLATE_FILE_PATH)));
        
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[255];
        try {
            int size = 0;
            
            // read returns -1 at end of stream; only the size chars filled in this pass are
            // appended, so a final partial chunk is not padded.
            while ((size = templateReader.read(buffer)) != -1) {
                sb.append(buffer, 0, size);
            }
        } catch (IOException e) {
            throw new HandlerException("Failed to read template", e);
        } finally {
            try {
                templateReader.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }
    
    /* The postProcess method handles the response to the message that was passed to process. */
    @Override
    public IMessage postProcess(IMessage message) throws HandlerException {
        
        LOGGER.debug("Input: " + message);
        
        String inputContent = message.getPayload().getContent();
        
        String outputContent = null;
        
        // This reads the flag set by the most recent process call. A response to an outgoing
        // message is mapped with the incoming files, like an incoming message.
        if (isMessageTypeOutgoing) {
            /* The response to an outgoing message is mapped with the incoming mapping and template files */
            outputContent = generateOutputXML(inputContent, INCOMING_MAPPING_FILE_PATH,
                    INCOMING_TEMPLATE_FILE_PATH);

        } else {
            /* Otherwise the XML is generated from the variable mapping */
            outputContent = generateXMLFromVariableMapping(inputContent);
        }

        IMessage ret = new MessageImpl(new StringPayload(outputContent));

        LOGGER.debug("Output: " + ret);
        
        return ret;
    }

    /**
     * If conversion throws or yields null, the message is treated as incoming.
     */
    private boolean isMessageTypeOutgoing(IMessage message) {
        boolean isOutgoing = false;
        WorkflowMessage workflowMessage = null;

        WPCLConverter converter = new WPCLConverter();
        try {
            workflowMessage = converter.convert(message);
        } catch (Exception e) {
        }

        if (workflowMessage != null) {
            isOutgoing = workflowMessage.getMessageUID().isMessageOutgoing();
        }

        return isOutgoing;
    }

    /**
     * The variable-mapped XML, already stripped of its declaration, sits between SOAP_HEADER and
     * SOAP_FOOTER, giving one envelope with one declaration.
     */
    private IMessage processOutgoingMessage(String inputContent, IMessage message) throws HandlerException {
        String outputContent = generateXMLFromVariableMapping(inputContent);

        StringBuilder sb = new StringBuilder();
        sb.append(SOAP_HEADER);
        sb.append(outputContent);
        sb.append(SOAP_FOOTER);

        return constructMessage(sb.toString(), message);
    }

    /**
     * The result carries only the mapped payload; the original attachment is not passed on.
     */
    private IMessage processIncomingMessage(String inputContent) throws HandlerException {
        String outputContent = generateOutputXML(inputContent, INCOMING_MAPPING_FILE_PATH,
                INCOMING_TEMPLATE_FILE_PATH);

        return new MessageImpl(new StringPayload(outputContent));
    }

    @Override
    public IMessage process(IMessage message) throws HandlerException {
        LOGGER.debug("Input: " + message);

        // The flag must be stored before branching, because postProcess later relies on it to pick
        // how to map the response.
        isMessageTypeOutgoing = isMessageTypeOutgoing(message);

        String inputContent = message.getPayload().getContent();

        IMessage returnMessage = null;

        if (isMessageTypeOutgoing) {
            returnMessage = processOutgoingMessage(inputContent, message);
        } else {
            returnMessage = processIncomingMessage(inputContent);
        }

        LOGGER.debug("Output: " + returnMessage);

        return returnMessage;
    }
}
