/*
 * Rewrites an incoming XML message into an acknowledgement or control message and returns it as a
 * new HTTP message. process reads the payload text and passes it to transformMessage. That method
 * parses the text, takes the first WFSMessage element, picks the NACK or ACK command name from
 * handler configuration and appends a Command element built by createCommandParameter.
 * constructMessage then pairs the rewritten text with a copy of the original attachment's content
 * and type. Any exception during parsing or rewriting, including a null result when no WFSMessage
 * element exists, is rethrown as a HandlerException.
 */
package com.sysavio.workflow.plugins.directv.adaptor;

import com.sysavio.workflow.adaptor.conf.HandlerParameter;
import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.adaptor.handler.CommandInserter;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.message.HTTPAttachment;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AMSAssetArrivalFailureHandler extends CommandInserter {
	private static final Logger logger  = Logger	.getLogger(AMSAssetArrivalFailureHandler.class);	
	public AMSAssetArrivalFailureHandler(){}
	public AMSAssetArrivalFailureHandler(IHandlerConfiguration conf) {
		super(conf);
	}
	@Override
	public IMessage process (IMessage msg) throws HandlerException{
		logger.debug("Processing message: "+msg);
		String messageContent = msg.getPayload().getContent();		
		try {
			messageContent = transformMessage(messageContent);
		} catch (Exception e) {
			// messageContent is reassigned only when transformMessage succeeds, so the error
			// reports the original input text.
			throw new HandlerException("Cannot transform the message. Message Content: "+messageContent,e);
		}
		IMessage result=constructMessage(messageContent,msg);
		logger.debug("Processed Message: " + result);
		return result;
	}
	
	/**
	 * Turns a "nack" WFSMessage into a "control" message carrying the NACK command,
	 * otherwise appends the ACK command.
	 */
	private String transformMessage(String message) throws Exception {
		Document doc;
		doc = XMLDocumentUtility.loadXml(message);
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node wfsMessageNode = (Node)xpath.evaluate("//WFSMessage", doc, XPathConstants.NODE);
		NamedNodeMap attributes = wfsMessageNode.getAttributes();
		Node typeAttribute = attributes.getNamedItem("Type");
		IHandlerConfiguration conf = getConfiguration();
		String command = "";
		// The comparison is case-sensitive and matches only "nack". Any other value, or no Type
		// attribute, keeps the Type unchanged and uses ACK_COMMAND.
		if(typeAttribute != null && typeAttribute.getNodeValue().equals("nack")){
			typeAttribute.setNodeValue("control");
			command = conf.getParameterValue("NACK_COMMAND");
		}else{
			command = conf.getParameterValue("ACK_COMMAND");
		}
		logger.debug("command="+command);
        // A missing or empty configured command becomes the literal name "null", which
        // createCommandParameter treats as a command without a selector.
        if(command == null || command.equals(""))
        	command = "null";
		wfsMessageNode.appendChild(createCommandParameter(doc,command));
		return  XMLDocumentUtility.convertToString(doc);		
	}

	private Element createCommandParameter(Document doc, String commandName) {
		Element commandElement = doc.createElement("Command");
		commandElement.setAttribute("Name", commandName);
		// The comparison ignores case, so a configured "NULL" also skips the selector; an unset
		// ACK_COMMAND yields <Command Name="null"/> with no children.
		if(!commandName.equalsIgnoreCase("null")) {
			String selector = this.getConfiguration().getParameterValue(HandlerParameter.SELECTOR);
			if(selector!=null){
				Element commandParam = doc.createElement("CommandParameter");
				commandParam.setAttribute("Name", "selector");
				commandParam.setAttribute("Value", selector);
				commandElement.appendChild(commandParam);
			}
		}
		return commandElement;
	}
	private HTTPMessage constructMessage(String content, IMessage originalMessage) {
		HTTPPayload payload=new HTTPPayload(content);
		HTTPAttachment attachment=null;
		// Without an original attachment, the new message is built with a null attachment.
		if(originalMessage.getAttachment()!=null){
			Object attachContent=originalMessage.getAttachment().getContent();
			String attachType=originalMessage.getAttachment().getContentType();
			attachment=new HTTPAttachment(attachContent,attachType);
		}
		return new HTTPMessage(payload,attachment);
	}
}
