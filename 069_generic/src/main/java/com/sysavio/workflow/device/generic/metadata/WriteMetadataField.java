/*
 * Handler that writes a new value into one named metadata field of a file and checks the write by
 * reading it back. The path and value come from the message keys "url" and "value"; the field name
 * and whether it is an attribute come from the handler configuration. The spec from
 * MetaDataSpecFactory supplies the XPath, the edited DOM is saved over the same file, and "result"
 * holds the read-back value. Any exception gives a nack with the error text.
 */
package com.sysavio.workflow.device.generic.metadata;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.adaptor.handler.AbstractHandler;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.device.generic.meta.spec.IMetaDataSpec;
import com.sysavio.workflow.device.generic.meta.spec.MetaDataFieldName;
import com.sysavio.workflow.device.generic.meta.spec.MetaDataSpecFactory;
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
import org.w3c.dom.Element;

public class WriteMetadataField extends AbstractHandler{

    private static final Logger logger = Logger.getLogger(WriteMetadataField.class);
    
    public WriteMetadataField() {
    }
    
    public WriteMetadataField(IHandlerConfiguration conf) {
        super(conf);
    }
    
    @Override
    public IMessage postProcess(IMessage message) throws HandlerException {
        return message;
    }

    @Override
    public IMessage process(IMessage request) throws HandlerException {
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Object o = new MessageImpl(new StringPayload());
        WPCLConverter converter = new WPCLConverter();
        WorkflowMessage message = null;
        try {
            // Code that resolves classes through the context loader sees this handler's loader
            // until finally restores the caller's one.
            Thread.currentThread().setContextClassLoader(WriteMetadataField.class.getClassLoader());
            message = converter.convert(request);
            String url = message.getValue("url");
            String value = message.getValue("value");
            logger.debug("Metadata file " + url);
            
            // Both inputs are removed so the reply does not echo them; "result" replaces them.
            message.getPayload().remove("url");
            message.getPayload().remove("value");
                        
            String name = getConfiguration().getParameterValue("name");
            // Boolean.parseBoolean gives true only for "true" in any case; a missing or other
            // value means the field is treated as element text.
            String isAttribute = getConfiguration().getParameterValue("isAttribute");
            String result = setValue(url, name, value, Boolean.parseBoolean(isAttribute));
            // result is the read-back value, or null when it differs from what was written; the
            // reply is still an ack in that case.
            message.putValue("result", result);
            message.setType(WorkflowMessage.MessageType.ack);
            return converter.convert(message);
        } catch (Exception e) {
            logger.error("Failed", e);
            if (message == null) {
                // the request could not be converted; fall back to an empty message
                return (IMessage) o;
            }
            message.setType(WorkflowMessage.MessageType.nack);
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

    protected String setValue(String path, String name, String value, boolean isAttribute) throws Exception {
        Document document = DocumentUtility.newInstance().getDocument(path);
        IMetaDataSpec metaDataSpec = MetaDataSpecFactory.findMetaDataSpec(document);
        MetaDataFieldName fieldName = MetaDataFieldName.findWithName(name);
        if(fieldName == null) {
            logger.error("Can not find Meta Data Field Name: " + name);
            // Unlike ReadMetadataField, an unknown name is an error here, so process answers with
            // a nack.
            throw new IllegalArgumentException("Can not find Meta Data Field Name: " + name);
        }
        XPath xpathObj = XPathFactory.newInstance().newXPath();
        xpathObj.setNamespaceContext(new NamespaceResolver(document));
        
        //set value
        String xpath = metaDataSpec.getMetaDataFieldMap().get(fieldName);
        if(isAttribute) {
            // For "/ADI/Metadata/AMS/@Verb" the last '@' comes right after the final '/'. Cutting
            // one character before it gives the parent path "/ADI/Metadata/AMS", and the text
            // after it gives the attribute name "Verb". Using the last '@' keeps predicates such
            // as [@xsi:type=...] inside the parent path.
            int lastIndex = xpath.lastIndexOf('@');
            // A path with no '@' leaves the DOM unchanged, but the file is still rewritten and
            // verified below.
            if(lastIndex > -1) {
                String parentElementXpath = xpath.substring(0, lastIndex - 1);
                // NODE evaluation returns the first matching element; the attribute is created or
                // overwritten on it.
                Element node = (Element)xpathObj.evaluate(parentElementXpath, document, XPathConstants.NODE) ;
                node.setAttribute(xpath.substring(lastIndex + 1), value);
            }
        } else {
            // setTextContent replaces all children of the element with a single text node holding
            // the value.
            Element node = (Element)xpathObj.evaluate(xpath, document, XPathConstants.NODE) ;
            node.setTextContent(value);
        }   
        //write back file
        DocumentUtility.newInstance().writeDocument(document, path);       
        //verify the value if written to file
        document = DocumentUtility.newInstance().getDocument(path);
        // Reads the field back from the reparsed file with the full XPath, so an attribute path
        // returns the attribute's value.
        String result = (String)xpathObj.evaluate(xpath, document, XPathConstants.STRING) ;
        if(result.equals(value)) {
            return result;
        } 
        
        // null signals that the file does not hold the value just written.
        return null;
    }
}
