/*
 * Receives batches of archive messages from a RabbitMQ queue with manual acknowledgement and hands
 * them to the configured IArchiveMessageProcessor, 200 at a time. The whole delivery is acked only
 * after every chunk returns true. The first false nacks it with requeue and stops. Any exception
 * rejects it without requeue. Chunks processed before a failing one are not undone, so a requeued
 * delivery runs them again.
 */
package com.sysavio.workflow.driver.message.queue;

import com.google.common.collect.Lists;
import com.rabbitmq.client.Channel;
import com.sysavio.workflow.message.ArchiveMessage;
import com.sysavio.workflow.message.ArchiveMessageChunk;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

public class ArchiveMessageConsumer {
    private static final Logger LOGGER = Logger.getLogger(ArchiveMessageConsumer.class);
    private static final String ARCHIVE_MESSAGE_CONSUMER = "Archived-Message-Consumer";
    private static final String ARCHIVED_QUEUE_NAME="cms.queue.archive.wo";
    
    private IArchiveMessageProcessor archiveMessageProcessor;
    
    /**
     * With MANUAL ack mode the container leaves settlement to this method. Each path must
     * therefore end in one ack, nack or reject on the delivery tag.
     */
    @RabbitListener(id=ARCHIVE_MESSAGE_CONSUMER, queues=ARCHIVED_QUEUE_NAME, ackMode="MANUAL")
    public void consumeArchiveMessage(Message<List<ArchiveMessage>> message, Channel channel){
        List<ArchiveMessage> archiveMessageList = message.getPayload();
        MessageHeaders headers = message.getHeaders();
        // The delivery tag identifies this delivery on this channel and is what basicAck,
        // basicNack and basicReject settle.
        Long deliveryTag = headers.get("amqp_deliveryTag", Long.class);
        String traceId = headers.get("traceId", String.class);
        // Only the closing debug log reads this, and the early return on nack skips that log.
        String response = "acked";
        
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Archive-Consuming-Start traceId: "+traceId+", ts: "+System.currentTimeMillis());
        }
        
        try{
            // For 450 messages, splitList gives (450+199)/200 = 3 chunks of 200, 200 and 50. An
            // empty list gives no chunks and is acked at once.
            List<ArchiveMessageChunk> archiveMessages = splitList(archiveMessageList, 200);
            for(ArchiveMessageChunk archiveMessage : archiveMessages){
                Boolean result = archiveMessageProcessor.processMessages(archiveMessage);
                if(!result){
                    nackMessage(channel, deliveryTag);
                    response="nacked";
                    return;
                }
            }
            
            ackMessages(channel, deliveryTag);
            
        }catch(Exception e){
            LOGGER.error("consume archive message error.", e);
            // Requeue is false, so the broker does not put this delivery back on the queue.
            rejectMessage(channel, deliveryTag);
            response = "rejected";
        }
        
        if(LOGGER.isDebugEnabled()) {
	        LOGGER.debug("Archive-Consuming-End traceId: "+traceId+
	                ", ts: "+System.currentTimeMillis()+", wo_count: "+archiveMessageList.size()+
	                ", response: "+response);
        }
        
    }
    
    
    
    /**
     * Cuts the list into consecutive pieces of at most len, each filled into its own
     * ArchiveMessageChunk. count is the ceiling of size/len.
     */
    private List<ArchiveMessageChunk> splitList(List<ArchiveMessage> message, int len){
        List<ArchiveMessageChunk> result = Lists.newArrayList();
        int size = message.size();
        int count = (size+len-1)/len;
        
        for(int i=0; i<count; i++){
            // The upper bound is clamped to size, so the last piece may be shorter. The subList is
            // a view that is read only while its chunk is filled.
            List<ArchiveMessage> subList = message.subList(i*len, ((i+1)*len>size?size:len*(i+1)));
            ArchiveMessageChunk messages = new ArchiveMessageChunk(len);
            subList.forEach(messages::setMessage);
            result.add(messages);
        }
        
        return result;
    }
    
   
    private void ackMessages(Channel channel, Long deliverTag){
        try{
            // multiple is false, so only this delivery is acknowledged, not earlier unacked ones
            // on the channel.
            channel.basicAck(deliverTag, false);
        }catch(Exception e){
            // A failed ack is only logged, and the caller still reports acked.
            LOGGER.error("Failed to send ack to rabbitMQ: ", e);
        }
    }
    
    private void nackMessage(Channel channel, long deliverTag){
        try{
            // requeue is true, so the broker puts the whole batch back for another delivery.
            channel.basicNack(deliverTag, false, true);
        }catch(Exception e){
            LOGGER.error("Failed to send nack to rabbitMQ deliverTag["+deliverTag+"]: ", e);
        }
        
    }
    
    private void rejectMessage(Channel channel, long deliverTag){
        try{
            channel.basicReject(deliverTag, false);
        }catch(Exception e){
            LOGGER.error("Exception to send Reject to rabbitMQ deliverTag["+deliverTag+"]: ", e);
        }
    }

    /**
     * Must be set before the first delivery, since consumeArchiveMessage calls the processor
     * without a null check.
     */
    public void setArchiveMessageProcessor(
            IArchiveMessageProcessor archiveMessageProcessor) {
        this.archiveMessageProcessor = archiveMessageProcessor;
    }
    
}
