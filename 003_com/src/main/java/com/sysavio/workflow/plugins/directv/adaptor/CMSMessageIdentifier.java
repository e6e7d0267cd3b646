package com.sysavio.workflow.plugins.directv.adaptor;

import com.sysavio.workflow.adaptor.messageidentifier.IMessageIdentifier;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This message identifier recognizes CMS messages by their root element.
 * 
 */
public class CMSMessageIdentifier implements IMessageIdentifier {


	/** The Constant BBV_NAME_SPACE. */
	private static final String BBV_NAME_SPACE = "bbv";   

	/** The Constant ASSET_DELIVERY_DATA. */
	private static final String ASSET_DELIVERY_DATA  = "bbv:asset-delivery-data";
	
	/** The Constant ASSET_PURGE. */
	private static final String ASSET_PURGE = "bbv:purge-asset";  
	
	/** The Constant ASSET_DELIVERY_DATA_UID. */
	private static final String ASSET_DELIVERY_DATA_UID = "020101";
	
	/** The Constant ASSET_PURGE_UID. */
	private static final String ASSET_PURGE_UID = "020102";	
	

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.adaptor.messageidentifier.IMessageIdentifier#identify(com.sysavio.workflow.message.IMessage)
	 */
	public IMessageUID identify(IMessage message)  {
		// Never throws. Unparseable payloads and unrecognised roots both give null.
		Element root;
		try {
			root = this.getRootElement(message.getPayload().getContent());
		} catch (Exception e) {
			return null;
		}		
		// getNodeName includes the prefix, so the literal "bbv" prefix must be used. The same
		// namespace under another prefix is not recognised.
		String name = root.getNodeName();		
		if (this.isCMSMessage(root)) {
			if (ASSET_DELIVERY_DATA.equals(name)) {
				return new MessageUIDImpl(ASSET_DELIVERY_DATA_UID);
			} else if (ASSET_PURGE.equals(name)) {
				return new MessageUIDImpl(ASSET_PURGE_UID);
			} 
		} 
		return null;
	}

	private boolean isCMSMessage(Element root) {
		// Compares the prefix text, not the namespace URI.
		return BBV_NAME_SPACE.equals(root.getPrefix());
	}
	
	/**
	 * Gets the root element.
	 * 
	 * @param message the message
	 * 
	 * @return the root element
	 * 
	 * @throws Exception the exception
	 */
	private Element getRootElement(String message) throws Exception {		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getPrefix returns null, and no message would be recognised.
		factory.setNamespaceAware(true);
		// external entities and DTDs are not resolved for incoming messages
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// A parser that does not support one of these features throws here, and identify then
		// returns null.
		factory.setExpandEntityReferences(false);
		Document document = factory.newDocumentBuilder().
			parse(new InputSource(new StringReader(message)));
	    return document.getDocumentElement();	  	
	}	
}
