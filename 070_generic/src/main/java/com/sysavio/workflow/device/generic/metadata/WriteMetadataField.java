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

/**
 * This handler is used to write to a metadata field.
 * It uses the URL and value from the message and the parameter from the
 * configuration, to update its value.
 */

public class WriteMetadataField extends AbstractHandler {
	
	private static final Logger logger = Logger.getLogger(WriteMetadataField.class);
	
	public WriteMetadataField() {
	}

	public  WriteMetadataField(IHandlerConfiguration conf) {
		super(conf);	}
	
	
	@Override
	public IMessage postProcess(IMessage imessage) throws HandlerException {
		return imessage;
	}
	

	@Override
	public IMessage process(IMessage request) throws HandlerException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Object o = new MessageImpl(new StringPayload());
		WPCLConverter converter = new WPCLConverter();
		WorkflowMessage message = null;
		try {
			Thread.currentThread().setContextClassLoader(WriteMetadataField.class.getClassLoader());
			message = converter.convert(request);			
			String url  = message.getValue("url");
			String value = message.getValue("value");			
			logger.debug("Metadata file " + url);	
			message.getPayload().remove("url");
			message.getPayload().remove("value");			
			String name = getConfiguration().getParameterValue("name");
			String isAttribute = getConfiguration().getParameterValue("isAttribute");
			
			String result = setValue(url, name, value, Boolean.parseBoolean(isAttribute));
			message.putValue("result", result);
			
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
	 * Update the value of the metadata field and return the updated value.
	 * @param path the path of the metadata file.
	 * @param name the name/id of the field.
	 * @return null in case of problem or the value of the field (could be empty)
	 * @throws Exception in case of error.
	 */
	protected String setValue(String path, String name, String value, boolean isAttribute) throws Exception {
		Document document = DocumentUtility.newInstance().getDocument(path);
		IMetaDataSpec metaDataSpec = MetaDataSpecFactory.findMetaDataSpec(document);		
		MetaDataFieldName fieldName = MetaDataFieldName.findWithName(name);
		if (fieldName == null) {
			logger.error("Can not find Meta Data Field Name: " + name);
			throw new Exception("Can not find Meta Data Field Name: " + name);
		}
			
		XPath xpathObj = XPathFactory.newInstance().newXPath();
		xpathObj.setNamespaceContext(new NamespaceResolver(document));
		String xpath = (String) metaDataSpec.getMetaDataFieldMap().get(fieldName);
		
		//if the field is an attribute still contains '@'
		if(isAttribute) {
			int lastIndex = xpath.lastIndexOf('@');
			if(lastIndex > -1) {
				String parentElementXpath = xpath.substring(0, lastIndex-1);
				Element node = (Element) xpathObj.evaluate(parentElementXpath, document, XPathConstants.NODE);			
				node.setAttribute(xpath.substring(lastIndex+1), value);
			}			
		} else {
			//get the node and if found update the value
			Element node = (Element) xpathObj.evaluate(xpath, document, XPathConstants.NODE);
			node.setTextContent(value);
		}
		DocumentUtility.newInstance().writeDocument(document, path);

		//now get the result
		document = DocumentUtility.newInstance().getDocument(path);
		
		String result = (String) xpathObj.evaluate(xpath, document, XPathConstants.STRING);
		if(result.equals(value)) {
			return result;
		} else {
			return null;
		}
	}
}
