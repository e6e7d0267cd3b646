/*
 * Handler that reads any set of ad hoc XPath expressions from one metadata file and returns the
 * results in the message. It converts the request to a WorkflowMessage, takes the file path from
 * "url", evaluates xpathN for N from 1 to 10 and writes the result to valueN, then converts back
 * with an ack. On any exception it answers with a nack that carries the error text.
 */
package com.sysavio.workflow.device.generic.metadata;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.adaptor.handler.AbstractHandler;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.WPCLConverter;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * The parameters for this handler are:
 * xpath1, value1
 * 
 * Varied from 1 to 10.
 */

public class GetMetadataValuesByXpath extends AbstractHandler{

    private static final Logger logger = Logger.getLogger(GetMetadataValuesByXpath.class);
    /**
     * Upper bound of the numbered parameter pairs; slots 1 to 10 are always visited, even when
     * some are unused.
     */
    private static final int PARAMETER_COUNT = 10;
    
    protected static final String XPATH_PREFIX = "xpath";
    protected static final String FIELD_VALUE_PREFIX = "value";
    
    public GetMetadataValuesByXpath() {
    }
    
    public GetMetadataValuesByXpath(IHandlerConfiguration config) {
        super(config);
    }
    
    @Override
    public IMessage postProcess(IMessage imessage) throws HandlerException {
        return imessage;
    }
 
    @Override
    public IMessage process(IMessage request) throws HandlerException {
        // The caller's context class loader is saved here and restored in finally, even when
        // conversion or XPath evaluation fails.
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Object o = new MessageImpl(new StringPayload());
        WPCLConverter converter = new WPCLConverter();
        WorkflowMessage message = null;
        try {
            // Code that resolves classes through the context loader, such as
            // XPathFactory.newInstance, now looks in this handler's own loader.
            Thread.currentThread().setContextClassLoader(GetMetadataValuesByXpath.class.getClassLoader());
            message = converter.convert(request);
            String metadataPath = message.getValue("url");
            logger.debug("Metadata file " + metadataPath);
            
            // The path is dropped so it is not echoed back in the reply.
            message.getPayload().remove("url");
                        
            // For index 3 this reads "xpath3" and writes "value3"; a missing or empty xpath3 still
            // produces value3 as "".
            for(int index = 1; index <= PARAMETER_COUNT; index++) {
                String fieldXpathParameter = getIndexedParameterName(XPATH_PREFIX, index);
                String fieldValueParameter = getIndexedParameterName(FIELD_VALUE_PREFIX, index);
                String fieldXpath = message.getValue(fieldXpathParameter);
                String fieldValue = "";
                if(fieldXpath != null && !fieldXpath.isEmpty()) {
                    fieldValue = getValueByXpath(metadataPath, fieldXpath);
                }
                
                // Every valueN key is set, so the reply always has ten value entries whether or
                // not an expression was given.
                message.putValue(fieldValueParameter, fieldValue);
            }
            
            message.setType(WorkflowMessage.MessageType.ack);
            return converter.convert(message);
        } catch (Exception e) {
            logger.error("Failed", e);
            if (message == null) {
                // request could not be converted; fall back to an empty message
                return (IMessage) o;
            }
            message.setType(WorkflowMessage.MessageType.nack);
            // e.getMessage() can be null for some exceptions, so error-message may carry no text.
            message.putValue("error-message", e.getMessage());
            try {
                return converter.convert(message);
            } catch (Exception e1) {
                // fall back to an empty message
                return (IMessage) o;
            }
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }
    
    private String getIndexedParameterName(String parameterNamePrefix, int index) {
        return parameterNamePrefix + Integer.toString(index); 
    }
    
    /**
     * Parses the file again on every call, so ten expressions mean ten parses of the same file.
     * NamespaceResolver is built from this document, which lets prefixed expressions resolve.
     */
    private String getValueByXpath(String filePath, String fieldPath) throws Exception {
        Document document = DocumentUtility.newInstance().getDocument(filePath);
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceResolver(document));
        // A STRING result is the string value of the first matching node in document order, or ""
        // when nothing matches.
        return (String) xpath.evaluate(fieldPath, document, XPathConstants.STRING) ;
    }
}
