package com.sysavio.workflow.message.producer;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Converts workflow messages to and from the WPCL text that is published to
 * and consumed from the message queues.
 */
public class MessageConvertor {

  /**
   * Returns the WPCL text of the message.
   */
  public String asString(WorkflowMessage message) throws IOException, MarshalException {
    Document document = Marshaller.newMarshaller().marshal(message);
    return XMLDocumentUtility.convertToString(document);
  }

  /**
   * Parses WPCL text into a workflow message.
   */
  public WorkflowMessage asWorkflowMessage(String xml) throws Exception {
    return asWorkflowMessage(XMLDocumentUtility.loadXml(xml));
  }

  public WorkflowMessage asWorkflowMessage(Document document) throws MarshalException {
    return Unmarshaller.unmarshal(document);
  }
}
