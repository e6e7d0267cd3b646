/*
 * Converts a workflow request into the raw PING command line and wraps the reply in a WPCL
 * response. process reads the incoming XML payload, takes the text at the configured command XPath
 * and returns it as a TCP message for the dispatcher. postProcess works on the dispatcher's reply:
 * it loads a response template from the handler's config path, writes the reply content and the
 * ack response type into it, and returns the filled XML as a TCP payload.
 */
package com.sysavio.workflow.plugins.directv.adaptor;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.adaptor.handler.AbstractHandler;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.TCPMessage;
import com.sysavio.workflow.message.TCPPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
  * This is the Handler class for PING action
  */
public class VTPSPingHandler extends AbstractHandler {
	private static final Logger logger = Logger.getLogger(VTPSPingHandler.class);
	/**
	 * Each constant is the key of a handler configuration parameter, not a value; the looked-up
	 * values are a file name and XPath expressions.
	 */
	private static final String RESPONSE_TEMPLATE_FILEPATH = "PingResponseTemplateFilePath";
	private static final String COMMAND = "Command";
	private static final String RESPONSE_TYPE = "ResponseType";
	private static final String RESPONSE = "Response";
	
	/**
	 * Default constructor
	 */
	public VTPSPingHandler() {
		
	}
	
	/**
	 * Constructor consuming the conf parameter
	 * @param conf
	 */
	public VTPSPingHandler(IHandlerConfiguration conf) {
		super(conf);
	}
	
	/**
	 * extracts the PING command from the workflow message
	 */
	public IMessage process(IMessage msg) throws HandlerException {
		IMessage result = null;
		logger.debug("Input Message: " + msg);
		try {
			// The payload must be well-formed XML; a parse failure, like any other exception here,
			// is wrapped into the HandlerException below.
			Document document = XMLDocumentUtility.loadXml(msg.getPayload().getContent());
			String commandXPath = this.getConfiguration().getParameterValue(COMMAND);
			XPath xPath = XPathFactory.newInstance().newXPath();
			// This text becomes the whole TCP payload, and VTPSDispatcher.sendMessage rejects
			// anything not equal to PING, so the configured XPath must select a node holding
			// exactly that word.
			String strCommand =  XMLDocumentUtility.getNodeValue(commandXPath, xPath, document);
			
			result = new TCPMessage(new TCPPayload(strCommand));
			logger.debug("Processed Message: " + result);
		} catch (Exception e) {
			throw new HandlerException("Failed to process message", e);
		} 

		return result;
	}
	
	public IMessage postProcess(IMessage msg) throws HandlerException {
		IMessage result = null;
		logger.debug("Post Processing Message: " + msg);
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			
			String responseTemplateFileName = this.getConfiguration().getParameterValue(RESPONSE_TEMPLATE_FILEPATH);
			// Joined by plain concatenation, so a path separator must already end the config path
			// or start the configured name.
			String responseTemplateFilePath = super.getConfigPath() + responseTemplateFileName;
			logger.debug("response template file path: " + responseTemplateFilePath);
			Document document = XMLDocumentUtility.loadFile(getConfiguration().getClassLoader(), responseTemplateFilePath);
			String responseXPath =  this.getConfiguration().getParameterValue(RESPONSE);
			String content = msg.getPayload().getContent();
			// The reply content, such as the PONG built by the dispatcher's ping wait, goes into
			// the node at the configured Response XPath.
			XMLDocumentUtility.setNodeValue(responseXPath, content, xPath, document);
			String responseTypeXPath = this.getConfiguration().getParameterValue(RESPONSE_TYPE);
			XMLDocumentUtility.setNodeValue(responseTypeXPath, WorkflowMessage.MessageType.ack.name(), xPath, document);
			String strXml = XMLDocumentUtility.convertToString(document);
			
		    result = new TCPMessage(new TCPPayload(strXml));
			logger.debug("Output: " + msg);
		} catch (Exception e) {
			throw new HandlerException("Failed to post-process message", e);
		} 
		return result;
	}
}
