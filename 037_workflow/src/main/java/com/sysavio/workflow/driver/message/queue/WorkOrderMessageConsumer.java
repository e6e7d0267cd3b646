/*
 * Pulls workflow messages from a RabbitMQ completion queue and a by-pass queue on scheduler
 * threads, checks each one, and asks the rate limiter for an execution token before giving it to
 * the processor. Depending on the result, the message is acked, nacked for redelivery, or
 * rejected. A rejected message is written to the offload directory, when one is attached, and then
 * acked. All dependencies are injected through setters and must be in place before start(). The
 * loops share the volatile isStopped flag and the redelivery counter cache. stop() sets the flag
 * first so each loop ends after its current pass.
 */
package com.sysavio.workflow.driver.message.queue;

import com.ericsson.cms.neptune.rabbitmq.workflow.WorkflowQueueType;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;
import com.sysavio.workflow.comm.routing.impl.WorkflowMessageConvertor;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageBuilder;
import com.sysavio.workflow.message.producer.MessageConvertor;
import com.sysavio.workflow.process.ratelimiter.IActiveWorkOrderMonitor;
import com.sysavio.workflow.process.ratelimiter.IRateLimiter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * Pull message from RabbitMQ and handle the message.
 */
public class WorkOrderMessageConsumer implements Service {
    private static final Logger LOGGER = Logger.getLogger(WorkOrderMessageConsumer.class);
    private static final String DEFAULT_MESSAGE_CONSUMER = "Work-Order-Message-Consumer";

	public static final String DEFAULT_ENCODER = "UTF-8";
	/**
	 * Base wait for rate-limit polling; after an unexpected failure the pull loop sleeps five
	 * times this, 10000 ms by default.
	 */
	public static final long DEFAULT_WAITING_MILLISECONDS = 2000L;

	private long waitingIntervalMillis = DEFAULT_WAITING_MILLISECONDS;
	/**
	 * Pause between empty polls. At 100 ms, 1000 empty polls take about 100 seconds, which matches
	 * the periodic debug message in fetchMessage().
	 */
	private long noDataSleepInterval = 100L;
	/**
	 * Volatile because stop() or setStopped() write it on one thread while the scheduler threads
	 * read it in every loop.
	 */
	private volatile boolean isStopped = false;
	
	private IMessageProcessor processor;
	
	private MessageReceiver messageReceiver;

    private IRateLimiter rateLimiter;
    private IActiveWorkOrderMonitor activeWorkOrderMonitor;
	private MessageConvertor messageConvertor;
	private Scheduler<Void> scheduler;
	private IQueueInfo queueInfo;
	private MessageWriter messageWriter;
	
	/**
	 * Counts redeliveries per create id. Entries expire 15 minutes after they are inserted,
	 * because incrementing the AtomicInteger is not a cache write. At most 10000 ids are tracked,
	 * so evicting an entry restarts its count at zero.
	 */
	private Cache<String,AtomicInteger> redeliverCounters = CacheBuilder.newBuilder().maximumSize(10000)
            .expireAfterWrite(15, TimeUnit.MINUTES).build(); 

	public String getServiceName() {
		return DEFAULT_MESSAGE_CONSUMER;
	}	
	
	public void start()
	{
	    // The writer is created before the loops are scheduled, so rejections from the first pulls
	    // can already be written to disk.
	    messageWriter = new MessageWriter(FileMessageConsumerFactory.getOffloadQueueDir());
		messageReceiver.start();
		
		scheduler = new Scheduler<Void>(DEFAULT_MESSAGE_CONSUMER,3,3);
		scheduler.start();
	    LOGGER.debug("Start to pull message from RabbitMQ by service: " + getServiceName());
	    
	    // The by-pass loop starts at once and the completion loop after 5000 ms. Queue sizes are
	    // polled after 1000 ms and then every 15000 ms.
	    scheduler.schedule(()->handleByPassMessages());
	    scheduler.schedule(()->handleNormalMessages(), 5000L);
	    scheduler.schedule(()->fetchQueueSize(), 1000L,15000L);
		queueInfo.start();
	}
	
	protected Void handleNormalMessages()
	{
	    pullMessage(false);
	    return null;
	}
	   
	protected Void handleByPassMessages()
	{
	    pullMessage(true);
	    return null;
	}
	protected void fetchQueueSize()
	{
	    try
	    {
	        // Adds up the sizes of both queues; the total is published only when it is not
	        // negative.
	        int queueSize = messageReceiver.getQueueSize(WorkflowQueueType.COMPLETION) + messageReceiver.getQueueSize(WorkflowQueueType.BY_PASS);
	        if(queueSize>=0)
	        {
	           queueInfo.updateQueueSize(queueSize);
	        }
	    }catch(Exception e){
	        LOGGER.info("Failed to get queue size from rabbitMQ:"+ExceptionUtils.getRootCauseMessage(e));
	    }
	}

	public void stop()
	{
		// Raising the flag before stopping the scheduler lets the loops and fetches return instead
		// of starting another poll.
		isStopped = true;
		scheduler.stop();
		messageReceiver.stop();
		queueInfo.stop();
		// Guava cleanUp only runs pending expiry maintenance; counters that have not expired stay
		// in the cache.
		redeliverCounters.cleanUp();
		LOGGER.debug("Message Consumer is stopped");
	}
	
	/**
	 * Pull message from rabbitMQ.
	 * This method keeps pulling and handling messages until the consumer is stopped.
	 */
	protected void pullMessage(boolean filterByPassComponent)
	{
        // Runs on a scheduler thread until the consumer stops, handling one message per pass.
        // deliverTag is kept outside the try so the catch blocks can ack or nack the message that
        // failed.
        while (!isStopped) {
            GetResponse response = null;
            long deliverTag = 0;
            try {
                response = fetchMessage(filterByPassComponent);
                if (response != null && response.getEnvelope() != null) {
                    deliverTag = response.getEnvelope().getDeliveryTag();
                    WorkflowMessage message = extractValidMessage(response);
                    // If no token is granted, the message is requeued, and this thread then waits
                    // for the limiter to drop below its threshold before fetching again.
                    if (requireExecutionTokenByRateLimter(message)) {
                        executeMessage(response.getEnvelope(), message);
                    }else {
                        LOGGER.debug("Cannot create new Work Order now, the execution threshold has been reached. Message["+message.getCreateId()+"] is nacked");
                        nackMessage(deliverTag);
                        waitUntilExecutionTokenOpened();
                    }
                }
            } catch (RejectExecutionMessageExecption e) {
                // rejectInvalidMessage acks the message so it leaves the queue. It writes a copy
                // only when the exception carries the parsed message.
                LOGGER.error("Invalid message from rabbitMQ.",e);
                //invalid message.
                rejectInvalidMessage(deliverTag,e.getWFMessage());
            } catch(Exception e) {
                LOGGER.error("Failed to handle message from rabbitMQ.", e);
                //nack message, and sleep a little while
                nackMessage(deliverTag);
                try
                {
                    // Backs off on unexpected errors so that a failing broker or processor does
                    // not make the loop spin. An interrupt during the sleep is ignored and the
                    // loop carries on.
                    Thread.sleep(waitingIntervalMillis*5);
                } catch (InterruptedException e1){}
            }
        }
	}
	
	private void waitUntilExecutionTokenOpened()
	{
       // Polls the limiter every waitingIntervalMillis, 2000 ms by default. An interrupt ends the
       // wait early and hands control back to the pull loop.
       while (rateLimiter.reachThreshold()) {
            try {
                Thread.sleep(waitingIntervalMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
    private WorkflowMessage extractValidMessage(GetResponse response)
    {
        WorkflowMessage message = null;
        try {
            // Any failure to decode the UTF-8 body or convert it becomes a rejection with no
            // message attached, so nothing is written to the reject folder.
            String msgBody = new String(response.getBody(), DEFAULT_ENCODER);
            message = messageConvertor.asWorkflowMessage(msgBody);
        }catch(Exception e){
            //cannot covert the message body, move it to wrong message folder.
            throw new RejectExecutionMessageExecption("Cannot parse the message :", e);
        }
        String commandName = message.getCommandName();
        // Checks run in this order: an unsupported command is rejected first, then a duplicate
        // recover. Only the duplicate keeps the message, so only its content is written on
        // rejection.
        if(isInvalidCommand(commandName))
        {
            String error  = "The message["+message.getCreateId()+"] with command type :"+message.getCommandName()+" is not supported, reject the handling";
            throw new RejectExecutionMessageExecption(error);
        }
        if(isDuplicatedRecoverCommand(message,commandName))
        {
            String error = "The message["+message.getCreateId()+"] is duplicated in current handling queue, reject the handling";
            throw new RejectExecutionMessageExecption(error,message);
        }
        return message;
    }
    
    private boolean isDuplicatedRecoverCommand(WorkflowMessage message, String commandName)
    {
        // A message counts as a duplicate only when its command is exactly "recover" and its
        // create id is already tracked as an active work order.
        return "recover".equals(commandName)
                && activeWorkOrderMonitor.isInMonitor(message.getCreateId());
    }
	
    private boolean isInvalidCommand(String commandName)
    {
        return !WorkflowMessageBuilder.SUPPORT_COMMANDS.contains(commandName);
    }
    
    private boolean requireExecutionTokenByRateLimter(WorkflowMessage message)
    {
        return rateLimiter.requireExecution(message);
    }
	
	/**
	 * Release the received message, counting redeliveries per message id;
	 * the message is rejected once it has been redelivered too often.
	 * @param envelope
	 * @param message
	 */
	protected void resetReceivedMessage(Envelope envelope,WorkflowMessage message)
	{
	    try {
    	    //decount current message id from active monitor, then send nack
    	    String createId = message.getCreateId();
    	    // The id is removed from the active monitor before the nack, so a redelivered recover
    	    // for the same id does not look like a duplicate.
    	    decountActiveMonitor(createId);
    	    AtomicInteger counter = redeliverCounters.get(createId, () -> {return new AtomicInteger(0);});
    	    // getAndIncrement returns the old value. Failures 1 to 20 see 0 to 19 and are nacked;
    	    // the 21st sees 20 and is rejected, and the counter is reset to 0.
    	    if(counter.getAndIncrement() >= 20 ) 
    	    {
    	        counter.set(0);
    	        rejectOverRedeliverMessage(envelope.getDeliveryTag(),message);
    	    }else{
    	        nackMessage(envelope.getDeliveryTag());
    	    }
	    }catch(Exception exception)
	    {
	        LOGGER.debug("Cannot reset the received message ",exception);
	        // The wrapped exception goes back to the caller, which from executeMessage means the
	        // generic catch in pullMessage.
	        throw new IllegalStateException("Cannot reset the received message ",exception);
	    }
	}
	
	protected void executeMessage(Envelope envelope,WorkflowMessage message)
	{
	    LOGGER.debug("Got execution token from RateLimter, handling  message, cmd =" + message.getCommandName() + " id = " + message.getCreateId());
	    try{
	        // The processor is told whether the broker marked this delivery as redelivered. A
	        // false result leads to a nack through the redelivery counter, not to a rejection.
	        boolean success = processor.processMessage(message,envelope.isRedeliver());
			//return ack.
	        if (success)
	        {
    			ackMessage(envelope.getDeliveryTag());
    			queueInfo.handledOneMessage(message.getDelayTime());
	        }else
	        {
	            resetReceivedMessage(envelope,message);
	        }
		} catch (RejectExecutionMessageExecption e) {
            LOGGER.error("Message [" + message.getCreateId() + "] is rejected." + e.getMessage());
	        // A rejection raised by the processor acks the message. The exception decides whether
	        // its content is also saved.
	        rejectReceivedMessage(envelope,message,e.isMoveMessageToRejectFolder());
		}catch(Exception exception)
		{
			LOGGER.error("Something wrong when handling message ["+message.getCreateId()+"] to work order. ",exception);
			//return nack.
			resetReceivedMessage(envelope,message);
		}
	}

    private void rejectReceivedMessage(Envelope envelope, WorkflowMessage message, boolean writeRejectedMessage) {
        // The id is removed from the active monitor and the content is written before the ack, so
        // the copy exists on disk before the broker drops the message.
        decountActiveMonitor(message.getCreateId());
        //move the message content into rejected folder before ack rabbitmq.
        if(writeRejectedMessage)
        {
            writeRejectedMessage(message);
        }
        ackMessage(envelope.getDeliveryTag());
    }

    private void decountActiveMonitor(String createId) {
        try{
           // Failures are only logged, so that the ack, nack or reject that follows still happens.
           activeWorkOrderMonitor.removeActiveWO(createId);
        }catch( Exception e)
        {
            LOGGER.warn("fail to remove active wo from monitor:"+e.getMessage());
            //ignore
        }
    }
    private void rejectOverRedeliverMessage(long deliverTag,WorkflowMessage message)
    {
        LOGGER.error("The message["+message.getCreateId()+"] is redelivered more than 20 times to execute and get a error ,reject the handling");
        //reject the message.
        rejectInvalidMessage(deliverTag,message);
    }
    /**
     * The message is invalid, reject it.
     * @param deliverTag
     * @param message
     */
    private void rejectInvalidMessage(long deliverTag,WorkflowMessage message)
    {
        // A null message comes from parse or unsupported-command failures; these are acked without
        // a written copy.
        if(message != null)
        {
            writeRejectedMessage(message);
        }
        ackMessage(deliverTag);
    }
	
	/**
	 * Send the Ack to mark the message has been handling successfully.
	 * @param deliverTag
	 * @return
	 */
	protected boolean ackMessage(long deliverTag)
	{
	    try{
	        // multiple=false acknowledges only this delivery tag. The method returns true even
	        // when the ack fails, and the failure is only logged at debug level.
	        messageReceiver.getChannel().basicAck(deliverTag,false);
	    }catch(Exception exception)
	    {
	        LOGGER.debug("Failed to send ack to rabbitMQ: ",exception);
	    }
		return true;
	}

	/**
	 * Send the Nack, ask rabbitmq to re-deliver the message.
	 * @param deliverTag
	 * @return
	 */
	protected boolean nackMessage(long deliverTag)
	{
	    try{
	        // requeue=true puts the message back on the queue for redelivery; multiple=false
	        // limits the nack to this tag.
	        messageReceiver.getChannel().basicNack(deliverTag,false,true);
	    }catch(Exception exception)
	    {
	        LOGGER.debug("Failed to send nack to rabbitMQ: ",exception);
	    }
		return true;
	}
	
	private void writeRejectedMessage(WorkflowMessage message) {
        try{
           String messageId = message.getCreateId();
           // Serialized with a new WorkflowMessageConvertor, not the injected messageConvertor. If
           // writing fails, the failure is logged and the callers still ack.
           String messageXML = new WorkflowMessageConvertor().asString(message);
           String path =messageWriter.writeRejectedMessage(messageId,messageXML);
           LOGGER.info("Rejected Message ["+ message.getCreateId()+"] is moved to : "+ path);
        }catch(Exception e)
        {
            LOGGER.warn("Failed to write the rejected mesage "+e.getMessage());
        }
    }   
	
	/**
	 * Get the message from RabbitMQ, from the by-pass or the completion queue.
	 * @return The received response, or null if the consumer is stopped before a message arrives.
	 */
	private GetResponse fetchMessage(boolean filterByPassComponent)
	{
	    return filterByPassComponent?fetchByPassMessage():fetchMessage();
	}
	
	private GetResponse fetchByPassMessage()
	{
	    GetResponse response = null;
	    do
        {
            try
            {
                // The by-pass queue is read only while the rate limiter reports by-pass
                // components. Otherwise this loop just sleeps 100 ms and checks again.
                if (!CollectionUtils.isEmpty(rateLimiter.getByPassComponents()))
                {
                    response = messageReceiver.nextMessage(WorkflowQueueType.BY_PASS);
                }
            } catch (Exception e)
            {
                LOGGER.error("Failed to receive message from RabbitMQ", e);
            }
	        if(response!=null)
	        {
	            LOGGER.info("Find a byPass message by Filter key:");
	            return response;
	        }
	        try{
	            Thread.sleep(noDataSleepInterval);
	        }catch(InterruptedException e){}
        } while (!isStopped);
        // Reached only after the consumer stops; it returns null, and pullMessage then skips the
        // pass.
        return response;
	}
	   
	private GetResponse fetchMessage()
    {
       GetResponse response = null;
       long retryCounter = 0L;
       do
       {
           try
           {
               response = messageReceiver.nextMessage(WorkflowQueueType.COMPLETION);
               if (response != null)
               {
                  return response;
               }
           } catch(Exception e) {
               LOGGER.error("Failed to receive message from RabbitMQ", e);
           }
           try
           {
               retryCounter++;
               // The counter also counts polls that threw an exception, and it resets after each
               // log so the message repeats about every 100 seconds.
               if(retryCounter % 1000 == 0) {
                   LOGGER.debug("Cannot find message from rabbit MQ around 100 seconds.");
                   retryCounter = 0;
               }
               Thread.sleep(noDataSleepInterval);
           } catch (InterruptedException e){}
       } while (!isStopped);
       return response;
    }

	public long getWaitingIntervalMilli() {
		return waitingIntervalMillis;
	}

	/**
	 * Read on every wait, so a change also applies to loops that are already running.
	 */
	public void setWaitingIntervalMilli(long waitingIntervalMilli) {
		this.waitingIntervalMillis = waitingIntervalMilli;
	}


	public IMessageProcessor getProcessor() {
		return processor;
	}

	public void setProcessor(IMessageProcessor processor) {
		this.processor = processor;
	}

	public MessageReceiver getMessageReceiver() {
		return messageReceiver;
	}

	public void setMessageReceiver(MessageReceiver messageReceiver) {
		this.messageReceiver = messageReceiver;
	}

	public boolean isStopped() {
		return isStopped;
	}

	/**
	 * Setting true ends the pull loops like stop() does, but leaves the scheduler, receiver and
	 * queue info running.
	 */
	public void setStopped(boolean isStopped) {
		this.isStopped = isStopped;
	}

	public MessageConvertor getMessageConvertor() {
		return messageConvertor;
	}

	public void setMessageConvertor(MessageConvertor messageConvertor) {
		this.messageConvertor = messageConvertor;
	}

    public IRateLimiter getRateLimiter() {
        return rateLimiter;
    }

    public void setRateLimiter(IRateLimiter rateLimiter) {
        this.rateLimiter = rateLimiter;
    }

    /**
     * @return the activeWorkOrderMonitor
     */
    public IActiveWorkOrderMonitor getActiveWorkOrderMonitor()
    {
        return activeWorkOrderMonitor;
    }

    /**
     * @param activeWorkOrderMonitor the activeWorkOrderMonitor to set
     */
    public void setActiveWorkOrderMonitor(IActiveWorkOrderMonitor activeWorkOrderMonitor)
    {
        this.activeWorkOrderMonitor = activeWorkOrderMonitor;
    }

    /**
     * Must be called before start(), which calls queueInfo.start() and schedules the size polling
     * that updates it.
     */
    public void setQueueInfor(IQueueInfo queueInfo)
    {
        this.queueInfo = queueInfo;
    }

    

}
