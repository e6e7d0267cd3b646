/*
 * Turns a VTPS status line, wrapped in a marshalled workflow message, into a filled WPCL XML
 * document. process reads the line from the CONTENT value, splits off a three-digit code, a
 * material id and the remaining text. It then picks a template: progress or complete for codes in
 * the percentage range, and the error template for every other code. Finally it sets the material
 * id, appends the source element and returns the XML as a TCP payload. postProcess hands messages
 * through unchanged.
 */
package com.sysavio.workflow.plugins.directv.adaptor;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.adaptor.handler.AbstractHandler;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.TCPMessage;
import com.sysavio.workflow.message.TCPPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This Handler parses VTPS status messages and fills the matching
 * WPCL template (update, complete or error) with their data.
 */
public class VTPSStatusHandler extends AbstractHandler {

private static final Logger logger = Logger.getLogger(VTPSStatusHandler.class);
	
	/**
	 * Configuration keys: the template keys give file names, and the XPath keys locate nodes
	 * inside whichever template is loaded.
	 */
	private static final String UPDATE_TEMPLATE_FILE_PATH = "UpdateTemplateFilePath";
	private static final String COMPLETE_TEMPLATE_FILE_PATH = "CompleteTemplateFilePath";
	private static final String ERROR_TEMPLATE_FILE_PATH = "ErrorTemplateFilePath";
	private static final String MATERIAL_ID_XPATH = "MaterialIdXPath";
	private static final String STATUS_XPATH = "StatusXPath";
	private static final String ERROR_MESSAGE_XPATH = "ErrorMessageXPath";
	private static final String UID_XPATH = "UIDXPath";
	
	/**
	 * Default constructor
	 */
	public VTPSStatusHandler() {
		
	}
	
	/**
	 * Constructor consuming the conf parameter
	 * @param conf
	 */
	public VTPSStatusHandler(IHandlerConfiguration conf) {
		super(conf);
	}
	/**
	 * process VTPS status message
	 */
	public IMessage process(IMessage msg) throws HandlerException {	
		//hold the response message
		IMessage result = null;
		logger.debug("Input: " + msg);
		try{	
			String msgContent = msg.getPayload().getContent();
			// The content must be a marshalled WorkflowMessage; if unmarshalling fails, the
			// MarshalException is turned into a HandlerException by the first catch below.
			WorkflowMessage wfsMessage = Unmarshaller.unmarshal(XMLDocumentUtility.loadXml(msgContent));
			String msgUID = wfsMessage.getMessageUID().getUID();
			WorkflowPayload workflowPayload = wfsMessage.getPayload();
			String messageString = workflowPayload.getValue(VTPSResponseMessageConstants.CONTENT.toString());
			// Example: "401 |M123: 45% Complete." gives code 401 and the rest " |M123: 45%
			// Complete."; the pipe is at index 1 and the colon at 6, so the material id is "M123";
			// " 45% Complete." is left for the success path, which yields 45.
			if(messageString == null || messageString.length() < 3){
				String errMsg = "The VTPS Message must have at least 3 characters (containing the Message Code). Invalid Message received: " + messageString;
				throw new HandlerException(errMsg);
			}
			//get message code
			String parseString = messageString;
			int messageCode = -1;
			try {
				messageCode = Integer.parseInt(parseString.substring(0, 3));
				parseString =  parseString.substring(3);
			} catch (NumberFormatException nfe){
				String errMsg = "Failed to read a valid Message Code (integer value) from the incoming VTPS Message: " + messageString;
				throw new HandlerException(errMsg, nfe);
			}
			//get material id
			int indexOfPipe = parseString.indexOf("|");
			int indexOfColon = parseString.indexOf(":");
			// Only the first pipe and the first colon count, so a colon inside the material id
			// would cut it short and push the rest into the status text.
			if(indexOfPipe == -1 || indexOfColon == -1 || indexOfPipe > indexOfColon){
				String errMsg = "Failed to read the Material Id from the incoming VTPS message (expected between characters '|' and ':'): " + messageString;
				throw new HandlerException(errMsg);
			}
			String materialId = parseString.substring(indexOfPipe + 1, indexOfColon).trim();
			parseString = parseString.substring(indexOfColon + 1);
			
			Document document = null;
			XPath xPath = XPathFactory.newInstance().newXPath();
			// Only codes 401 and 402 count as progress; every other code, including the 410 to 429
			// failure range, is handled as an error.
			if(VTPSResponseConstants.PERCENTAGE_COMPLETE.isWithinRange(messageCode)){
				document = processSuccessMessage(messageString, parseString, msgUID, xPath);
			} else{
				document = processFailureMessage(messageString, parseString, msgUID, xPath);
			}
			
			//set material id
			String materialIdXPath =  this.getConfiguration().getParameterValue(MATERIAL_ID_XPATH);
			XMLDocumentUtility.setNodeValue(materialIdXPath, materialId, xPath, document);
			
			//read the uid from the template
			String uidXPath = this.getConfiguration().getParameterValue(UID_XPATH);
			String messageUIDString = XMLDocumentUtility.getNodeValue(uidXPath, xPath, document);
			logger.debug("Parsed UID: " + messageUIDString);
			
			Marshaller marshaller =  Marshaller.newMarshaller();
			// The source comes from the incoming workflow message and is added only when the
			// marshaller returns an element for it.
			Element sourceElement = marshaller.createSourceElement(document, wfsMessage.getSource());
			if (sourceElement != null){
				document.getDocumentElement().appendChild(sourceElement);
			}
			String outMessageContent = XMLDocumentUtility.convertToString(document);
			
			result = new TCPMessage(new TCPPayload(outMessageContent));
			
			logger.debug("Output: " + msg);
			} catch(MarshalException me){
				String errMsg = "Could not unmarshal message to work WorkflowMessage when Workflow Message was expected. Message: " + msg;
				throw new HandlerException(errMsg, me);
			} catch (HandlerException he){
				// Rethrown as is, so the validation messages built above keep their own text
				// instead of being wrapped by the generic catch.
				throw he;
			} catch(Exception e) {
				throw new HandlerException("Failed to process message: " + msg, e);
			}
		return result;
	}

	
	private Document processSuccessMessage(String completeMessage, String content, String messageUID, XPath xpath) throws Exception {

		Document result = null;

		//parse out percent complete
		int endIndex = content.indexOf("% Complete.");
		// If "% Complete." is missing, the value stays 0 and an update template reporting 0 is
		// produced rather than an error.
		int percentComplete = 0;
		try {
			if(endIndex != -1) {
				String percentValue = content.substring(0, endIndex).trim();
				percentComplete = Integer.parseInt(percentValue);
			}
		} catch (NumberFormatException ex) {
			String errMsg = "Failed to parse the Percent Complete value in VTPS message: " + completeMessage;
			throw new HandlerException(errMsg, ex);
		}
		
		//If complete set complete WPCL output template
		String templateName = null;
		// Only exactly 100 selects the complete template, which gets no status value; any other
		// parsed number, even one above 100, goes into the update template.
		if(percentComplete == 100){
			templateName  = this.getConfiguration().getParameterValue(COMPLETE_TEMPLATE_FILE_PATH);
			result = getTemplate(messageUID, templateName);
		} else {
			//If not complete set update WPCL output template
			templateName  = this.getConfiguration().getParameterValue(UPDATE_TEMPLATE_FILE_PATH);
			result = getTemplate(messageUID, templateName);
			//set complete percentage
			String statusXPath  = this.getConfiguration().getParameterValue(STATUS_XPATH);
			String value  = Integer.toString(percentComplete);
			XMLDocumentUtility.setNodeValue(statusXPath, value, xpath, result);			
		}

		return result;
	}
	
	
	private Document processFailureMessage(String completeMessage, String content, String messageUID, XPath xpath) throws Exception {
		Document result = null;
		
		//set failure WPCL output template
		String templateName  = this.getConfiguration().getParameterValue(ERROR_TEMPLATE_FILE_PATH);
		result = getTemplate(messageUID, templateName);
		
		//set error message
		String errorMessage = content.trim();
		String errorXPath =  this.getConfiguration().getParameterValue(ERROR_MESSAGE_XPATH);
		XMLDocumentUtility.setNodeValue(errorXPath, errorMessage, xpath, result);

		return result;
	}
	
	
	private Document getTemplate(String messageUID, String templateName) throws Exception {
		
		// The path is resolved through the configuration's class loader, with one folder per
		// message UID, so every UID that reaches this handler needs its own template folder.
		String templatePath = "adaptor/" + messageUID + "/" + templateName;
		logger.debug("template path: " + templatePath);
		return  XMLDocumentUtility.loadFile(this.getConfiguration().getClassLoader(), templatePath);
	}
	
	public IMessage postProcess(IMessage msg) throws HandlerException {
		logger.debug("returning message as it is  from postProcess");
		return msg;
	}

}
