/*
 * Handler that reads one named metadata field from a file. The field name comes from the handler
 * configuration, the file path from the message's "url", and the XPath from the spec that
 * MetaDataSpecFactory picks by root element. The value is stored in the reply under the configured
 * name with an ack; any exception, including an unknown document format, gives a nack with the
 * error text.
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

public class ReadMetadataField extends AbstractHandler{

    private static final Logger logger = Logger.getLogger(ReadMetadataField.class);
    
   
    public ReadMetadataField() {
    }
    
    public ReadMetadataField(IHandlerConfiguration conf) {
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
            Thread.currentThread().setContextClassLoader(ReadMetadataField.class.getClassLoader());
            message = converter.convert(request);
            String url = message.getValue("url");
            logger.debug("Metadata file " + url);
            
            message.getPayload().remove("url");
                        
            // The configured name serves both as the field to look up and as the reply key holding
            // its value.
            String name = getConfiguration().getParameterValue("name");
            // getValue returns null for a name that MetaDataFieldName does not know, so the key is
            // then written with null instead of failing.
            message.putValue(name, getValue(url, name));
            
            message.setType(WorkflowMessage.MessageType.ack);
            return converter.convert(message);
        } catch (Exception e) {
            logger.error("Failed", e);
            if (message == null) {
                // the request could not be converted: fall back to an empty message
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

    protected String getValue(String path, String name) throws Exception {
        Document document = DocumentUtility.newInstance().getDocument(path);
        // The spec is resolved before the name is checked, so an unknown root element throws (and
        // nacks) even when the name is also unknown.
        IMetaDataSpec metaDataSpec = MetaDataSpecFactory.findMetaDataSpec(document);
        MetaDataFieldName fieldName = MetaDataFieldName.findWithName(name);
        if(fieldName == null) {
            logger.error("Can not find Meta Data Field Name: " + name);
            return null;
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceResolver(document));
        
        // ADI3 uriId values combine provider and asset ID and need splitting; the check ignores
        // case here, but the factory has already matched the root exactly.
        if(document.getDocumentElement().getNodeName().equalsIgnoreCase("ADI3")) {
            if(name.equalsIgnoreCase("packageVerb")) {
                // ADI3 has no verb entry in its spec, so the verb is reported as empty and no
                // XPath is evaluated.
                return "";
            } 
            String value = (String)xpath.evaluate(metaDataSpec.getMetaDataFieldMap().get(fieldName), document, XPathConstants.STRING) ;
            if(name.equalsIgnoreCase("providerId")) {
                // For a uriId of "prov/x/A1" this keeps "prov", the text before the first '/'; a
                // value with no '/' makes substring throw, which process turns into a nack.
                value = value.substring(0, value.indexOf('/'));
            } else if(name.equalsIgnoreCase("packageAssetId")) {
                // For "prov/x/A1" this keeps "A1", the text after the last '/'; with no '/' the
                // whole value is returned.
                value = value.substring(value.lastIndexOf('/') + 1);
            }
            return value;
        } 
        // Every other format uses the spec's XPath as is; the result is "" when nothing matches.
        return (String)xpath.evaluate(metaDataSpec.getMetaDataFieldMap().get(fieldName), document, XPathConstants.STRING) ;
    }
}
