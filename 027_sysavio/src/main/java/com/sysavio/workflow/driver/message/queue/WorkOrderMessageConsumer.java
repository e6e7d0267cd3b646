/*
 * Consumes workflow messages from two RabbitMQ queues, a normal completion queue and a bypass
 * queue, and hands each one to a message processor after validation and a rate-limiter check. Both
 * listeners share one handling path that acks, requeues (nack) or rejects each delivery by hand,
 * and writes rejected messages to the offload-queue directory. afterPropertiesSet must run first
 * to build the processor, queue statistics, rate limiter, active work-order monitor and writer;
 * the listeners stay idle until startConsume is called. A scheduler task feeds the combined queue
 * depth into the statistics object, and a per-create-id counter cache limits how often a failing
 * message is requeued.
 */
package com.sysavio.workflow.driver.message.queue;

import com.ericsson.cms.neptune.rabbitmq.workflow.WorkflowQueueType;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.rabbitmq.client.Channel;
import com.sysavio.workflow.comm.routing.impl.WorkflowMessageConvertor;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.internal.PersistenceServiceFactory;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.internal.WorkflowProcessDTOService;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageBuilder;
import com.sysavio.workflow.message.command.internal.CommandExecutor;
import com.sysavio.workflow.message.command.internal.CreateIDCommandExecutorStrategy;
import com.sysavio.workflow.message.command.internal.CreateIdFeatureDBImpl;
import com.sysavio.workflow.message.consumer.IWorkOrderMessageConsumer;
import com.sysavio.workflow.process.ratelimiter.IActiveWorkOrderMonitor;
import com.sysavio.workflow.process.ratelimiter.IRateLimiter;

import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.MessageListenerContainer;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

public class WorkOrderMessageConsumer implements InitializingBean, IWorkOrderMessageConsumer, Service, DisposableBean {
	private static final Logger LOGGER = LoggerFactory.getLogger(WorkOrderMessageConsumer.class);
	private static final String DEFAULT_MESSAGE_CONSUMER = "Work-Order-Message-Consumer"; //$NON-NLS-1$
	/**
	 * Base pause of 2000 ms: used as is after a rate-limit refusal, and multiplied by five (10000
	 * ms) after an unexpected handling error.
	 */
	private static final long DEFAULT_WAITING_MILLISECONDS = 2 * 1000;
	/**
	 * In manual mode the container sends no ack itself, so the handling paths below must call
	 * basicAck or basicNack on the channel for each delivery.
	 */
	private static final String MANUAL_ACKNOWLEDGE = "MANUAL";
	private static final String BY_PASS_QUEUE = "cms.queue.bypass.wo";
	private static final String COMPLETION_QUEUE = "cms.queue.workorder";
	private static final String REDELIVERY_TAG = "redelivery";
	public static final String BY_PASS_WORKFLOW_MESSAGE_CONSUMER = "Work-Order-Message-Consumer-byPass";
	public static final String NORMAL_WORKFLOW_MESSAGE_CONSUMER = "Work-Order-Message-Consumer-normal";
	private long waitingIntervalMillis = DEFAULT_WAITING_MILLISECONDS;
	private IMessageProcessor processor;
	private IRateLimiter rateLimiter;
	private IActiveWorkOrderMonitor activeWorkOrderMonitor;
	private IQueueInfo queueInfo;
	private MessageWriter messageWriter;

	private Scheduler<Void> scheduler;
	// Counts redeliveries per create id; a message failing more than 20 times is rejected.
	private Cache<String, AtomicInteger> redeliverCounters = CacheBuilder.newBuilder().maximumSize(10000).expireAfterWrite(15, TimeUnit.MINUTES).build();

	/**
	 * Used only to read queue properties in getQueueSize.
	 */
	@Autowired
    private RabbitAdmin rabbitAdmin;
	
	@Autowired
	private RabbitListenerEndpointRegistry rabbitListenerEndpointRegistry; 
	@Override
	public String getServiceName() {
		return WorkOrderMessageConsumer.class.getSimpleName();
	}

	/**
	 * The Service start and stop hooks do nothing here; setup happens in afterPropertiesSet and
	 * teardown in destroy.
	 */
	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
	/**
	 * start the normal and bypass message consumer
	 */
	@Override
	public void startConsume() {
		// Both listeners are declared with autoStartup false, so this call is what begins
		// consumption.
		MessageListenerContainer normalConsumer = rabbitListenerEndpointRegistry.getListenerContainer(NORMAL_WORKFLOW_MESSAGE_CONSUMER);
		MessageListenerContainer byPassConsumer = rabbitListenerEndpointRegistry.getListenerContainer(BY_PASS_WORKFLOW_MESSAGE_CONSUMER);
		normalConsumer.start();
		byPassConsumer.start();
	}

	@Override
	/**
	 * pause the normal and bypass message consumer
	 */
	public void stopConsume() {
		MessageListenerContainer normalConsumer = rabbitListenerEndpointRegistry.getListenerContainer(NORMAL_WORKFLOW_MESSAGE_CONSUMER);
		MessageListenerContainer byPassConsumer = rabbitListenerEndpointRegistry.getListenerContainer(BY_PASS_WORKFLOW_MESSAGE_CONSUMER);
		normalConsumer.stop();
		byPassConsumer.stop();
	}

	@Override
	public void afterPropertiesSet() {
		// Order matters: queueInfo must exist before the scheduled fetchQueueSize first runs, and
		// every collaborator must be set before startConsume lets messages arrive.
		processor = createProcessor();
		queueInfo = createWorkflowMessageQueueInfo();
       	rateLimiter = ServiceLookup.lookupRateLimiter();
       	rateLimiter = ServiceLookup.lookupRateLimiter();
       	activeWorkOrderMonitor = ServiceLookup.lookupActiveWOMonitor();
		messageWriter = new MessageWriter(FileMessageConsumerFactory.getOffloadQueueDir());
		scheduler = new Scheduler<>(DEFAULT_MESSAGE_CONSUMER, 1, 1);
		scheduler.start();
		// fetchQueueSize is handed to the scheduler with 1000 and 15000 as its timing arguments;
		// it only refreshes statistics and never touches deliveries.
		scheduler.schedule(this::fetchQueueSize, 1000, 15000);
		// Registers this consumer in the default service registry under its simple class name.
		ServiceRegistry.getDefault().register(getServiceName(), this);
	}
	
	protected void fetchQueueSize(){
		try{
			// get queue size from completion queue
			int messageCountInCompletionQueue = getQueueSize(WorkflowQueueType.COMPLETION.getValue());
			// get queue size from bypass queue
			int messageCountInByPassQueue = getQueueSize(WorkflowQueueType.BY_PASS.getValue());
			// Depth is the sum of both queues, e.g. 12 messages in the completion queue plus 3 in
			// bypass gives 15.
			int queueSize = messageCountInCompletionQueue + messageCountInByPassQueue;
			if(queueSize >= 0){
				queueInfo.updateQueueSize(queueSize);
			}
		}catch(Exception e){
			LOGGER.info("Failed to get queue size from rabbitMQ:" + ExceptionUtils.getRootCauseMessage(e));
		}
	}
	
	private int getQueueSize(String queueName) {
		Properties queueProperties = rabbitAdmin.getQueueProperties(queueName);
		// Unboxes RabbitAdmin's message-count entry; null properties or a missing entry throw, and
		// fetchQueueSize catches that.
		return (Integer) (queueProperties.get(RabbitAdmin.QUEUE_MESSAGE_COUNT));
	}

	@Override
	public void destroy() {
		// Stops the statistics object first, then runs the cache's pending maintenance (this does
		// not empty it), then stops the polling scheduler.
		queueInfo.stop();
		redeliverCounters.cleanUp();
		scheduler.stop();
		LOGGER.debug("Message Consumer is stopped");
	}

	/**
	 * The bypass and normal listeners differ only in id and queue; both funnel into handleMessage.
	 */
	@RabbitListener(id = BY_PASS_WORKFLOW_MESSAGE_CONSUMER, queues = { BY_PASS_QUEUE }, ackMode = MANUAL_ACKNOWLEDGE, autoStartup = "false")
	public void onByPassMessage(Message<WorkflowMessage> message, Channel channel) {
		handleMessage(message, channel);
	}
	
	@RabbitListener(id = NORMAL_WORKFLOW_MESSAGE_CONSUMER, queues = { COMPLETION_QUEUE }, ackMode = MANUAL_ACKNOWLEDGE, autoStartup = "false")
	public void onNormalMessage(Message<WorkflowMessage> message, Channel channel) {
		handleMessage(message, channel);
	}
	
	private void handleMessage(Message<WorkflowMessage> message, Channel channel) {
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("receive workflow message, handling {}", msgInfo(message.getPayload()));
		}
		WorkflowMessage workflowMessage = message.getPayload();
		MessageHeaders headers = message.getHeaders();
		// The delivery tag identifies this message on its channel for the later ack or nack, and
		// is unboxed when passed to consumeMessage.
		Long deliveryTag = headers.get(AmqpHeaders.DELIVERY_TAG, Long.class);
		Boolean redeliveredInProperties = headers.get(AmqpHeaders.REDELIVERED, Boolean.class);
		Boolean redeliveryInHeader = headers.get(REDELIVERY_TAG, Boolean.class);
		// A delivery counts as redelivered if either the broker's redelivered flag or the custom
		// "redelivery" header is true, and a missing value counts as false; for example, a null
		// flag with a true header gives true.
		boolean isRedelivered = (redeliveredInProperties != null && redeliveredInProperties)
				|| (redeliveryInHeader != null && redeliveryInHeader);
		
		consumeMessage(channel, deliveryTag, isRedelivered, workflowMessage);
	}

	/**
	 * Runs on the listener thread and settles one delivery: a validation failure acks it away, a
	 * refused rate-limit token requeues it and pauses this listener for 2000 ms, and any other
	 * error requeues it and pauses for 10000 ms, so a failing message is not refetched in a tight
	 * loop.
	 */
	protected void consumeMessage(Channel channel, long deliverTag, Boolean isRedelivered, WorkflowMessage message) {

		try {
			validateMessage(message);
			// The token is requested only after validation, so invalid messages never ask the rate
			// limiter for a slot.
			boolean gotExecutionToken = requireExecutionTokenByRateLimter(message);
			
			if(gotExecutionToken){
				executeMessage(channel, deliverTag, isRedelivered, message);
			}else{
				LOGGER.debug("Failed to get execution token for new received message, the " + msgInfo(message) + " is nacked to RabbitMQ.");
				// Nack with requeue puts the message back on its queue; the sleep keeps this
				// listener from fetching again at once.
				nackMessage(channel, deliverTag);
				sleepForNextConsume();
			}
		} catch (RejectExecutionMessageExecption e) {
			LOGGER.error("Invalid message from rabbitMQ.", e);
			rejectInvalidMessage(channel, deliverTag, e.getWFMessage());
		} catch (Exception e) {
			LOGGER.error("Failed to handle message from rabbitMQ.", e);
			nackMessage(channel, deliverTag);
			try {
				Thread.sleep(this.waitingIntervalMillis * 5);
			} catch (InterruptedException e1) {
				// Restores the interrupt flag so the container thread can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
		}
	}

	private String msgInfo(WorkflowMessage message){
		// The priority part appears only when there is a source component, e.g. "Message[42,
		// sourceComponent:X, priority:1, cmd =recover]" versus "Message[42, cmd =recover]".
		String priorityInfo = (message.getSourceComponent() != null) ? ", sourceComponent:" + message.getSourceComponent() + ", priority:" + message.getSourceComponent().getQueuePriority() : "";
		return "Message[" + message.getCreateId() + priorityInfo + ", cmd ="+ message.getCommandName() + "]";
	}
	
	private void sleepForNextConsume() {
		try {
			Thread.sleep(this.waitingIntervalMillis);
		} catch (InterruptedException e1) {
			LOGGER.error("sleepForNextConsume interrupted", e1);
		}
	}
	
	/**
	 * Throw exception when message is invalid.
	 * @param message
	 */
	private void validateMessage(WorkflowMessage message) {
		String commandName = message.getCommandName();
		// The supported-command check runs first, so an unknown command never queries the active
		// monitor.
		if (this.isInvalidCommand(commandName)) {
			String error = "The Message[" + message.getCreateId() +"] with command type :" + message.getCommandName() + " is not supported, reject the handling";
			throw new RejectExecutionMessageExecption(error);
		}
		
		if (this.isDuplicatedRecoverCommand(message, commandName)) {
			String error = "The Message[" + message.getCreateId() +"] is duplicated in current handling queue, reject the handling";
			throw new RejectExecutionMessageExecption(error, message);
		}
	}

	private boolean isDuplicatedRecoverCommand(WorkflowMessage message, String commandName) {
		// A "recover" command is a duplicate when its create id is already tracked by the active
		// work-order monitor; this check never flags any other command.
		return "recover".equals(commandName) && activeWorkOrderMonitor.isInMonitor(message.getCreateId());
	}
	
	private boolean isInvalidCommand(String commandName) {
		return !WorkflowMessageBuilder.SUPPORT_COMMANDS.contains(commandName);
	}
	
	private boolean requireExecutionTokenByRateLimter(WorkflowMessage message) {
		// A false result makes the caller requeue the message instead of waiting for a slot.
		return rateLimiter.requireExecution(message);
	}

	/**
	 * Called after a failed processing attempt: it first releases the create id from the active
	 * monitor, then either requeues the message or, once that create id has failed too often, acks
	 * it and writes it to the reject folder.
	 */
	protected void resetReceivedMessage(Channel channel, long deliveryTag, WorkflowMessage message) {
		try{
			String createId = message.getCreateId();
			decountActiveMonitor(createId);
			// The counter starts at zero on the first failure and is shared by every delivery with
			// that create id; the cache keeps at most 10000 ids and drops each entry 15 minutes
			// after it was created, after which counting restarts at zero.
			AtomicInteger counter = redeliverCounters.get(createId, () -> new AtomicInteger(0));
			
			// getAndIncrement compares the value from before this failure: failures 1 to 20 see 0
			// to 19 and are nacked, and failure 21 sees 20, is rejected, and resets the counter to
			// 0.
			if (counter.getAndIncrement() >= 20) {
				counter.set(0);
				rejectOverRedeliverMessage(channel, deliveryTag, message);
			} else {
				nackMessage(channel, deliveryTag);
			}
		}catch(Exception exception){
			LOGGER.debug("Cannot reset the received message ", exception);
			throw new IllegalStateException("Cannot reset the received message ", exception);
		}
	}

	/**
	 * execute the message
	 * @param channel
	 * @param deliveryTag
	 * @param isRedelivered
	 * @param message
	 */
	protected void executeMessage(Channel channel, long deliveryTag, Boolean isRedelivered, WorkflowMessage message) {
		LOGGER.debug("Got execution token from RateLimter, handling  " + msgInfo(message));
		try {
			// Only a true result acks; a false result or an ordinary exception goes through
			// resetReceivedMessage and its redelivery count.
			boolean success = processor.processMessage(message, isRedelivered);
			if(success){
				LOGGER.debug("Created new Work Order by " + msgInfo(message));
				ackMessage(channel, deliveryTag);
				// Statistics are updated after the ack, adding the message's own delay time to
				// queueInfo's running total.
				queueInfo.handledOneMessage(message.getDelayTime());
			}else{
				// abnormal case, reset message
				resetReceivedMessage(channel, deliveryTag, message);
			}
		} catch(RejectExecutionMessageExecption e) {
			LOGGER.error(msgInfo(message) + " is rejected." + e.getMessage());
			rejectReceivedMessage(channel, deliveryTag, message, e.isMoveMessageToRejectFolder());
		}catch (Exception exception) {
			LOGGER.error("Something wrong when handling message [" + message.getCreateId() + "] to work order. ", exception);
			resetReceivedMessage(channel, deliveryTag, message);
		}
	}
	
	private void rejectReceivedMessage(Channel channel, long deliveryTag, WorkflowMessage message, boolean writeRejectedMessage){
		// Releases the create id so that a later "recover" for it is not treated as a duplicate.
		decountActiveMonitor(message.getCreateId());
		if(writeRejectedMessage){
			writeRejectedMessage(message);
		}
		ackMessage(channel, deliveryTag);
	}

	private void decountActiveMonitor(String createId) {
		// Monitor failures are logged and swallowed, so the ack or nack that follows still runs.
		try{
			activeWorkOrderMonitor.removeActiveWO(createId);
		}catch(Exception e){
			LOGGER.warn("fail to remove active wo from monitor:" + e.getMessage());
		}
	}

	private void rejectOverRedeliverMessage(Channel channel, long deliverTag, WorkflowMessage message) {
		LOGGER.error(msgInfo(message) + " is redelivered more than 20 times to execute and get a error ,reject the handling");
		
		rejectInvalidMessage(channel, deliverTag, message);
	}

	private void rejectInvalidMessage(Channel channel, long deliverTag, WorkflowMessage message) {
		// A null message is only acked; the ack removes the delivery from the queue either way.
		if (message != null) {
			writeRejectedMessage(message);
		}

		ackMessage(channel, deliverTag);
	}
	
	protected boolean ackMessage(Channel channel, long deliverTag){
		try{
			// multiple=false acknowledges only this delivery tag, not earlier ones on the channel;
			// a failed ack is only logged, and the method returns true regardless.
			channel.basicAck(deliverTag, false);
		}catch(Exception exception){
			LOGGER.debug("Failed to send ack to rabbitMQ: ", exception);
		}
		return true;
	}
	
	protected boolean nackMessage(Channel channel, long deliverTag){
		try{
			// requeue=true returns the message to its queue, and the broker marks the next
			// delivery as redelivered.
			channel.basicNack(deliverTag, false, true);
		}catch(Exception exception){
			LOGGER.debug("Failed to send nack to rabbitMQ: ", exception);
		}
		return true;
	}
	
	private void writeRejectedMessage(WorkflowMessage message) {
		try{
			String messageId = message.getCreateId();
			// The message is serialised and stored under its create id, and the writer's returned
			// path is logged; failures are only logged, so the caller's ack still follows.
			String messageXML = new WorkflowMessageConvertor().asString(message);
			String path = messageWriter.writeRejectedMessage(messageId, messageXML);
			LOGGER.info("Rejected " + msgInfo(message) + " is moved to : " + path);
		}catch (Exception e){
			LOGGER.warn("Failed to write the rejected mesage " + e.getMessage());
		}
	}
	
	private IMessageProcessor createProcessor() {
		// Requires a CommandExecutor already registered in the default ServiceRegistry and a
		// Hibernate session factory, so afterPropertiesSet depends on both being ready.
		CommandExecutor cmdExecutor = ServiceRegistry.getDefault().lookup(
				CommandExecutor.class);
		final SessionFactory sessionFactory = HibernateUtil.getSessionFactory();
		WorkflowProcessDTOService processDtoService = PersistenceServiceFactory.createProcessDtoService(sessionFactory);
		
		CreateIDCommandExecutorStrategy strategy = new CreateIDCommandExecutorStrategy(new CreateIdFeatureDBImpl(processDtoService));
		return new MessageProcessorImpl(cmdExecutor, strategy);
	}
	
	private IQueueInfo createWorkflowMessageQueueInfo() {
		// The provider's monitor is cast to IQueueInfo and started here, which registers its
		// service and MBean; destroy stops it again.
		IQueueInfo workflowMessageQueueInfo = (IQueueInfo) new RabbitMQQueueMonitorProvider().createMonitor();
		workflowMessageQueueInfo.start();
		return workflowMessageQueueInfo;
	}
}
