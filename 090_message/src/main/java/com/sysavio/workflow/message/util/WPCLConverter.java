package com.sysavio.workflow.message.util;

import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;

import org.w3c.dom.Document;

/**
 * Utility to convert the WorkflowMessage and IMessage.
 */
public class WPCLConverter {

  /**
   * Return the message that contains a workflow message object.
   * 
   * @param message
   *          The message to convert
   * @return The converted workflow message
   * @throws Exception
   *           Thrown if it fails to convert the message
   */
  public WorkflowMessage convert(IMessage message) throws Exception {
    // This method is exposed to the public and can be called from low-level
    // modules.
    return Unmarshaller.unmarshal(getDocument(message.getPayload().getContent()));
  }

  /**
   * Converts from WorkflowMessage to IMessage.
   * 
   * @param message
   *          the message to convert.
   * @return the converted IMessage
   */
  public IMessage convert(WorkflowMessage message) throws Exception {
    // Marshalling and serialization errors reach the caller as thrown.
    Document document = Marshaller.newMarshaller().marshal(message);
    // Compact output using the document's declared encoding, with the declaration kept; the result
    // is trimmed.
    String xml = XMLDocumentUtility.convertToString(document);
    return new MessageImpl(new StringPayload(xml));
  }

  /**
   * Return the DOM document object.
   * 
   * @param content
   *          The text content that will converted to DOM document object.
   * @return converted DOM document object.
   * @throws Exception
   *           Thrown if it fails to load message content into DOM document
   *           object.
   */
  private Document getDocument(String content) throws Exception {
    // Parsed without validation or namespace awareness, and external entities are not resolved.
    return XMLDocumentUtility.loadXml(content);
  }
}
