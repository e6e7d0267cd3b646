package com.sysavio.workflow.message.util;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;

/**
 * Responsible for validating the integrity of a WPCL document.
 */
public class WPCLValidator {

	private static final String XSD_PATH = "com/sysavio/workflow/message/wpcl.xsd";
	
	/**
	 * While clients will not be able to create an instance of this class, they can have a reference
	 * to the current workflow message protocol. This implies that it should be possible to change
	 * the protocol without affecting clients.
	 * 
	 * @return WPCLValidator The validator for the current version of the workflow message protocol
	 */
	public static WPCLValidator newInstance() {
		return new WPCLValidator();
	}
	
	/**
	 * Default constructor.
	 */
	private WPCLValidator() {
	}

	/**
	 * Validates the WPCL document according to the official XML schema.
	 * 
	 * @param document the document to be checked
	 * @throws WPCLValidationException if the document is malformed
	 */
	public void validate(Document document) throws WPCLValidationException {
		try {
			Validator validator = getSchema().newValidator();
			Source source = new DOMSource(document);
			validator.validate(source);
		} catch (Exception e) {
			throw new WPCLValidationException("WPCL validation failed", e);
		}
	}

	/**
	 * Validates a workflow message.
	 * 
	 * @param message the message to be checked
	 * @throws WPCLValidationException if the message is malformed
	 */
	public void validate(WorkflowMessage message) throws WPCLValidationException {
		Document document = null;
		try {
			document = Marshaller.newMarshaller().marshal(message);
			String xml = XMLDocumentUtility.convertToString(document);
			document = XMLDocumentUtility.loadXml(xml);
		} catch (MarshalException e) {
			throw new WPCLValidationException("Failed to marshal the message to WPCL", e);
		} catch (Exception e) {
			throw new WPCLValidationException("Failed to load the message into XML", e);
		}
		validate(document);
	}

	/**
	 * Loads a new schema instance on every call.
	 */
	public Schema getSchema() throws Exception {
		return XMLDocumentUtility.loadSchema(XSD_PATH);
	}
}
