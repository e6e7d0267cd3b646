package com.sysavio.workflow.adaptor.messageidentifier;

import com.sysavio.workflow.adaptor.AdaptorRuntimeException;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.util.WPCLValidationException;
import com.sysavio.workflow.message.util.WPCLValidator;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * WPCLMessageIdentifier attempts to identify a message by using an xpath expression
 * to extract the uid attribute of the WFSMessage node in the xml. The result is then
 * used to construct a IMessageUID instance that is returned
 * 
 * 
 * 
 */
public class WPCLMessageIdentifier implements IMessageIdentifier {
	private static Logger logger = Logger.getLogger(WPCLMessageIdentifier.class);

	private static final String UIDXpathExpression = "//WFSMessage/@UID";

	public IMessageUID identify(IMessage message) {
		IMessageUID uid = null;
		try {
			logger.debug("Attempting to identify message: " + message.getPayload());

			// create dom from the payload xml
			String payload = message.getPayload().getContent();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With a namespace-aware DOM, the unprefixed XPath step matches WFSMessage only when
			// the element is in no namespace.
			dbf.setNamespaceAware(true);
			// do not resolve external entities from the incoming payload
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(payload)));

			// validate the dom against WPCL
			WPCLValidator.newInstance().validate(doc);

			// extract uid
			uid = getUIDFromWPCL(doc);

			return uid;
		} catch (WPCLValidationException e) {
			throw new AdaptorRuntimeException("Message is not in WPCL format", e);
		} catch (Exception e) {
			throw new AdaptorRuntimeException(e);
		}
	}

	private IMessageUID getUIDFromWPCL(Document doc) throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();

		// NODE returns the first match in document order, or null when no UID attribute exists.
		// Any exception this causes is wrapped by identify's generic catch.
		Node node = (Node) xPath.evaluate(UIDXpathExpression, doc, XPathConstants.NODE);
		String uid = node.getTextContent();

		logger.debug("Message identified having uid:" + uid);

		return new MessageUIDImpl(uid);
	}
}
