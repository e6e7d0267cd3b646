package com.sysavio.workflow.message.producer;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.support.converter.MessageConversionException;
import org.springframework.amqp.support.converter.MessageConverter;
import org.w3c.dom.Document;

/**
 * Converts workflow messages to and from the WPCL text that is published to
 * and consumed from the message queues; as the queues' message converter, it
 * hands their listeners the parsed workflow message.
 */
public class MessageConvertor implements MessageConverter {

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

  /**
   * The WPCL text of the workflow message, as UTF-8 plain text.
   */
  @Override
  public Message toMessage(Object object, MessageProperties messageProperties) {
    try {
      messageProperties.setContentType(MessageProperties.CONTENT_TYPE_TEXT_PLAIN);
      messageProperties.setContentEncoding(StandardCharsets.UTF_8.name());
      return new Message(asString((WorkflowMessage) object).getBytes(StandardCharsets.UTF_8), messageProperties);
    } catch (IOException | MarshalException e) {
      throw new MessageConversionException("Failed to convert the workflow message to WPCL", e);
    }
  }

  /**
   * The workflow message of a delivery's UTF-8 WPCL text.
   */
  @Override
  public Object fromMessage(Message message) {
    try {
      return asWorkflowMessage(new String(message.getBody(), StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new MessageConversionException("Cannot parse the message", e);
    }
  }
}
