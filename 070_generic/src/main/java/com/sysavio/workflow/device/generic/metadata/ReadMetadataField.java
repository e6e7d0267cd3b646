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

/**
 * This handler is used to read the value of a metadata field.
 * It uses the URL from the message and the parameter from the
 * configuration in order to get the value.
 */
public class ReadMetadataField extends AbstractHandler {

	private static final Logger logger = Logger.getLogger(ReadMetadataField.class);
	
	public ReadMetadataField() {
	}

	public  ReadMetadataField(IHandlerConfiguration conf) {
		super(conf);
	}
		
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.adaptor.handler.AbstractHandler#postProcess(com.sysavio.workflow.message.IMessage)
	 */
	@Override
	public IMessage postProcess(IMessage imessage) throws HandlerException {
		return imessage;
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.adaptor.handler.IMessageHandler#process(com.sysavio.workflow.message.IMessage)
	 */
	@Override
	public IMessage process(IMessage request) throws HandlerException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Object o = new MessageImpl(new StringPayload());
		WPCLConverter converter = new WPCLConverter();
		WorkflowMessage message = null;
		try {
			Thread.currentThread().setContextClassLoader(ReadMetadataField.class.getClassLoader());
			message = converter.convert(request);			
			String url  = message.getValue("url");
			logger.debug("Metadata file " + url);	
			message.getPayload().remove("url");
			String name = getConfiguration().getParameterValue("name");
			message.putValue(name, getValue(url, name));
			message.setType(WorkflowMessage.MessageType.ack);
			return converter.convert(message);					
		} catch (Exception e) {
			logger.error("Failed", e);
			if (message == null) {
				return (IMessage) o;
			}
			message.setType(WorkflowMessage.MessageType.nack);
			message.putValue("error-message", e.getMessage());
			try {
				return converter.convert(message);
			} catch (Exception e1) {
				return (IMessage) o;
			}
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}
	
	/**
	 * Result the value of the metadata field. 
	 * @param path the path of the metadata file.
	 * @param name the name/id of the field.
	 * @return null in case of problem or the value of the field (could be empty)
	 * @throws Exception in case of error.
	 */
	protected String getValue(String path, String name) throws Exception {
		Document document = DocumentUtility.newInstance().getDocument(path);
		IMetaDataSpec metaDataSpec = MetaDataSpecFactory.findMetaDataSpec(document);		
		MetaDataFieldName fieldName = MetaDataFieldName.findWithName(name);
		if (fieldName == null) {
			logger.error("Can not find Meta Data Field Name: " + name);
			return null; 
		}
			
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceResolver(document));
		return (String) xpath.evaluate((String) metaDataSpec.getMetaDataFieldMap().get(fieldName), document, XPathConstants.STRING);
	}
}
