/*
 * Assembles a work-order message consumer from fresh collaborators and registry lookups. The
 * command executor and an ID-creation strategy become the processor. That strategy rests on a
 * process DTO service built from the Hibernate session factory. A RabbitMQ-backed receiver gets
 * its consumer QoS from MQ properties, and a rate limiter, active work-order monitor, message
 * convertor and queue monitor complete the wiring. Every method is static and the class keeps no
 * state, so each createMessageConsumer call builds new processor, receiver and consumer objects;
 * only the lookups may hand back shared instances.
 */
package com.sysavio.workflow.driver.message.queue;

import com.ericsson.cms.neptune.rabbitmq.factory.MQServiceFactory;
import com.ericsson.cms.neptune.rabbitmq.service.IRabbitMQService;
import com.ericsson.cms.neptune.rabbitmq.util.MQPropertyLoader;
import com.ericsson.cms.neptune.rabbitmq.workflow.WorkflowExchangeType;
import com.ericsson.cms.neptune.rabbitmq.workflow.WorkflowQueueType;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.internal.PersistenceServiceFactory;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.internal.WorkflowProcessDTOService;
import com.sysavio.workflow.message.command.ICreateIdFeature;
import com.sysavio.workflow.message.command.internal.CommandExecutor;
import com.sysavio.workflow.message.command.internal.CreateIDCommandExecutorStrategy;
import com.sysavio.workflow.message.command.internal.CreateIdFeatureDBImpl;
import com.sysavio.workflow.message.producer.IMessageProducer;
import com.sysavio.workflow.message.producer.MessageConvertor;

import org.hibernate.SessionFactory;

public class MessageQueueFactory {

    public final static WorkflowExchangeType DEFAULT_WO_EXCHANGE = WorkflowExchangeType.COMPLETION;
    public final static WorkflowQueueType DEFAULT_WO_QUEUE = WorkflowQueueType.COMPLETION;

    private static MessageConvertor createMessageConvertor() {
        return new MessageConvertor();
    }

    /**
     * Fetches the producer from the default ServiceRegistry and casts it, so anything else
     * registered under IMessageProducer fails here with a ClassCastException.
     */
    public static IMessageProducer lookupMessageProducer() {
        return (IMessageProducer) ServiceRegistry.getDefault().lookup(IMessageProducer.class);
    }

    private static IRabbitMQService createRabbitMQService() {
        return MQServiceFactory.createRabbitMQService();
    }

    /**
     * Convenience overload that builds its own RabbitMQ service; callers that already hold one use
     * the three-argument overload, which lets several consumers share one service.
     */
    public static WorkOrderMessageConsumer createMessageConsumer(CommandExecutor cmdExecutor, SessionFactory factory) {
        return createMessageConsumer(createRabbitMQService(), cmdExecutor, factory);
    }

    /**
     * Builds and wires the consumer but does not start the receiver or open a connection; that is
     * left to whoever runs the consumer.
     */
    public static WorkOrderMessageConsumer createMessageConsumer(IRabbitMQService mqService, CommandExecutor cmdExecutor, SessionFactory factory) {

        // Step 1: Create Message Processor
        IMessageProcessor processor = MessageQueueFactory.createMessageProcessor(cmdExecutor, factory);

        // Step 2: Create Message Receiver
        MessageReceiver messageReceiver = MessageQueueFactory.createMessageReceiver(mqService);

        // Step 3: Create the Message Consumer
        WorkOrderMessageConsumer defaultMessageConsumer = new WorkOrderMessageConsumer();

        // Step 4: Wire the Message Consumer with processor, message receiver and queue monitor
        defaultMessageConsumer.setProcessor(processor);
        defaultMessageConsumer.setMessageReceiver(messageReceiver);
        // The rate limiter and active work-order monitor come from ServiceLookup rather than being
        // created, so these setters receive whatever instances that lookup returns.
        defaultMessageConsumer.setRateLimiter(ServiceLookup.lookupRateLimiter());
        defaultMessageConsumer.setActiveWorkOrderMonitor(ServiceLookup.lookupActiveWOMonitor());
        defaultMessageConsumer.setMessageConvertor(createMessageConvertor());

		// The monitor from the provider is cast to IQueueInfo, so a provider returning another
		// type fails here before the consumer is returned.
		IQueueInfo queueInfo = (IQueueInfo) new RabbitMQQueueMonitorProvider().createMonitor();

		defaultMessageConsumer.setQueueInfor(queueInfo);

        return defaultMessageConsumer;
    }

    private static MessageReceiver createMessageReceiver(IRabbitMQService mqService) {
        MQPropertyLoader loader = MQServiceFactory.createMQPropertyLoader();
        // MessageReceiver's default of 10 is passed in as the value to use when the property
        // loader supplies no consumer QoS.
        int qos = loader.getConsumerQoS(MessageReceiver.DEFAULT_RABBITMQ_CONSUMER_QOS);

        return new MessageReceiver(mqService, qos);
    }

    private static IMessageProcessor createMessageProcessor(CommandExecutor cmdExecutor, SessionFactory factory) {
        return new MessageProcessorImpl(cmdExecutor, createCommandExecutorStrategy(factory));
    }

    private static CreateIDCommandExecutorStrategy createCommandExecutorStrategy(SessionFactory factory) {
        return new CreateIDCommandExecutorStrategy(createCreateIDFeature(factory));
    }

    /**
     * Last link of the processor chain: session factory, then DTO service, then
     * CreateIdFeatureDBImpl, then CreateIDCommandExecutorStrategy, then MessageProcessorImpl.
     */
    private static ICreateIdFeature createCreateIDFeature(SessionFactory factory) {
        WorkflowProcessDTOService processDtoService = PersistenceServiceFactory.createProcessDtoService(factory);
        return new CreateIdFeatureDBImpl(processDtoService);
    }

}
