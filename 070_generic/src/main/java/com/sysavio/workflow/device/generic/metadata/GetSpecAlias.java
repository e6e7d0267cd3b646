/*
 * Handler that reads the XML document named by the message's url value, maps its root element name
 * to an alias through SpecAliasMapping, and stores the alias in the message under the name given
 * by the configuration's name parameter. process converts the incoming message, does this work
 * under this class's class loader, and replies ack on success or nack with the exception text;
 * postProcess returns its input unchanged.
 */
package com.sysavio.workflow.device.generic.metadata;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.adaptor.handler.AbstractHandler;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.device.generic.meta.spec.mapping.SpecAliasMapping;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.WPCLConverter;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * This handler is used to get the spec alias.
 */
public class GetSpecAlias extends AbstractHandler	{

	private static final Logger logger = Logger.getLogger(GetSpecAlias.class);
			
	/**
	 * Creates a new handler.
	 */
	public GetSpecAlias() {

	}

	/** Create a new handler.
	 * @param conf the configuration to use.
	 */
	public GetSpecAlias(IHandlerConfiguration conf) {
		super(conf);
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
			// The caller's context class loader, saved above, is restored in the finally block, so
			// this swap never outlasts the call.
			Thread.currentThread().setContextClassLoader(GetSpecAlias.class.getClassLoader());
			message = converter.convert(request);			
			String url  = message.getValue("url");
			logger.debug("Metadata file " + url);	
			// The url entry is removed from the payload, so the reply no longer carries it.
			message.getPayload().remove("url");
			String name = getConfiguration().getParameterValue("name");
			message.putValue(name, getSpecAliasValue(url));
			message.setType(WorkflowMessage.MessageType.ack);
			return converter.convert(message);					
		} catch (Exception e) {
			logger.error("Failed", e);
			// If converting the request failed, there is no message to mark nack, so the empty
			// placeholder built at the start is returned.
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


	protected String getSpecAliasValue(String path) throws Exception {
      	Document doc = DocumentUtility.newInstance().getDocument(path);
      	String rootElementNode  =doc.getDocumentElement().getNodeName();
      	logger.debug("Root element name: " + rootElementNode);	
      	// An unmapped root name yields null and a failed properties load yields an empty string;
      	// neither throws here, so both still end in an ack.
      	String specAlias	=SpecAliasMapping.getInstance().getProperty(rootElementNode);
      	
		return specAlias;
	}	

}
