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
 * This handler can be used to read values from a metadata file.
 * The URL of the metadata document must be specified in the message variable "url".
 * Each value can be found by specifying a distinct XPATH expression.
 * To find N values, the following message variables (parameters) must be defined:
 * <ul>
 * <li><i>xpath I</i> XPath expression that identifies the field I. I is the sequential xpath id
 * <li><i>value I</i> Field value or an empty string it the field is not found.
 * </ul>
 */
public class GetMetadataValuesByXpath extends AbstractHandler {

	private static final Logger logger = Logger.getLogger(GetMetadataValuesByXpath.class);
	private static final int PARAMETER_COUNT = 10;
	protected static final String XPATH_PREFIX = "xpath";
	protected static final String FIELD_VALUE_PREFIX = "value";

	public GetMetadataValuesByXpath() {
	}

	/**
	 * @param config - handler configuration
	 */
	public  GetMetadataValuesByXpath(IHandlerConfiguration config) {
		super(config);
	}
		
	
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
			Thread.currentThread().setContextClassLoader(GetMetadataValuesByXpath.class.getClassLoader());
			message = converter.convert(request);			
			String metadataPath  = message.getValue("url");
			logger.debug("Metadata file " + metadataPath);	
			message.getPayload().remove("url");			
			for (int index = 1; index <= PARAMETER_COUNT; index++) {
				String fieldXpathParameter = getIndexedParameterName(XPATH_PREFIX, index);
				String fieldValueParameter = getIndexedParameterName(FIELD_VALUE_PREFIX, index);
				String fieldXpath = message.getValue(fieldXpathParameter);
				String fieldValue = fieldXpath != null && !fieldXpath.isEmpty() ? getValueByXpath(metadataPath, fieldXpath) : "";
				message.putValue(fieldValueParameter, fieldValue); 
			}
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
	
	private String getIndexedParameterName(String parameterNamePrefix, int index) {
		return parameterNamePrefix + Integer.toString(index);
	}
	
	private String getValueByXpath(String filePath, String fieldPath) throws Exception {
		Document document = DocumentUtility.newInstance().getDocument(filePath);
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceResolver(document));
		return (String) xpath.evaluate(fieldPath, document, XPathConstants.STRING);
	}
}
