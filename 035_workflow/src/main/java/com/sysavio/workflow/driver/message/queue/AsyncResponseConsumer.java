/*
 * Consumes the asynchronous response queue with manual acknowledgement. Each payload is parsed as
 * a SOAP message and turned into an adaptor request. A message the incoming service already has is
 * acked and skipped; any other message is transmitted through the adaptor picked by the inherited
 * registry and then acked. Any throw leads to a reject, and the outcome is logged on every path.
 */
package com.sysavio.workflow.driver.message.queue;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.rabbitmq.client.Channel;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.webservice.AbstractResponseHandler;
import com.sysavio.workflow.adaptor.webservice.AdaptorRequestFactory;
import com.sysavio.workflow.comm.routing.impl.WorkflowMessageConvertor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IIncomingMessageService;
import com.sysavio.workflow.message.util.MessageCommandUtils;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.w3c.dom.Node;

public class AsyncResponseConsumer extends AbstractResponseHandler {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(AsyncResponseConsumer.class));

    private static final String ASYNC_RESPONSE_CONSUMER = "Async-Response-Consumer";
    private static final String ASYNC_RESPONSE_QUEUE_NAME = "cms.queue.async.response";

    private final WorkflowMessageConvertor messageConvertor = new WorkflowMessageConvertor();
    /**
     * Looked up once from the default registry when the consumer is constructed, not once per
     * message.
     */
    private final IIncomingMessageService incomingMessageService = ServiceRegistry.getDefault().lookup(IIncomingMessageService.class);

    /**
     * With MANUAL ack mode the method itself must ack or reject each delivery; the queue name must
     * match the queue declared in AsyncMessageMQConfiguration.
     */
    @RabbitListener(id = ASYNC_RESPONSE_CONSUMER, queues = ASYNC_RESPONSE_QUEUE_NAME, ackMode = "MANUAL")
    public void consumeCompleteMessage(Message<String> message, Channel channel) {
        String payload = message.getPayload();
        MessageHeaders headers = message.getHeaders();
        Long deliveryTag = headers.get(AmqpHeaders.DELIVERY_TAG, Long.class);

        org.apache.axis.Message msg = null;
        Node cmd = null;

        String adaptorResponseBody = null;
        try {
            msg = new org.apache.axis.Message(payload);
            cmd = MessageCommandUtils.getCmdNode(msg);
            addCreateId(cmd);
            IAdaptorRequest request = AdaptorRequestFactory.newInstance()
                    .createRequest(msg, "", 8443);
            // A redelivered or repeated message is acked and dropped here without reaching the
            // adaptor, so it is not transmitted twice.
            if(incomingMessageService.exist(messageConvertor.toWorkflowMessage(request.getMessage()))){
                channel.basicAck(deliveryTag, false);
                return;
            }
            IAdaptor adaptor = registry.getAdaptor(request);
            // transmit message to adaptor service
            IAdaptorResponse response = adaptor.transmit(request);
            adaptorResponseBody = response.getMessage().getPayload().getContent();
            channel.basicAck(deliveryTag, false);
        } catch (Throwable e) {
            try {
                // The reject does not requeue, so a message that fails is not delivered to this
                // queue again; if the reject itself fails, the processing error is still logged
                // below.
                channel.basicReject(deliveryTag, false);
            } catch (IOException ex) {
                logger.error("Reject message error.", ex);
            }
            // msg or cmd can still be null here when parsing failed before they were assigned.
            logger.error("An error occurred while processing the message->" + createDebugMessageInfo(msg, cmd), e);
        }finally {
            // This also runs after the duplicate early return; adaptorResponseBody is still null
            // in that case and after any failure.
            logMessage(logger, msg, cmd, adaptorResponseBody);
        }
    }

}
