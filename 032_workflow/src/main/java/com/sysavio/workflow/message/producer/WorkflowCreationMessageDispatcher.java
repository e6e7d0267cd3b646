package com.sysavio.workflow.message.producer;

import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.config.WorkflowCreationConfiguration;
import com.sysavio.workflow.message.util.Assert;

import org.apache.log4j.Logger;

/**
 * Dispatches workflow creation messages through a {@link MessageProducer}.
 *
 */
public class WorkflowCreationMessageDispatcher implements Service
{

    /**
     * 30 seconds in milliseconds, used as the producer's wait for publish confirms.
     */
    private static final int SECONDS_30 = 30 * 1000;

    public static final String SERVICE_NAME = "com.sysavio.workflow.message.producer.CreationMessageDispatcher";

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(WorkflowCreationMessageDispatcher.class));

    /**
     * Created eagerly. The static send always goes through this one instance.
     */
    private static WorkflowCreationMessageDispatcher instance = new WorkflowCreationMessageDispatcher();

    public static WorkflowCreationMessageDispatcher getInstance()
    {
        return instance;
    }

    private volatile MessageProducer producer;

    private long timeout;

    /**
     * Set only when this class starts a producer itself. If the registry producer is already
     * initialized, it stays false and each send repeats the lookup.
     */
    private volatile boolean isInited = false;

    /**
     * Set the timeout value as default (30s) and start the producer.
     */
    public void start()
    {
        start(SECONDS_30);
    }

    /**
     * <p>
     * Start to create the {@link MessageProducer}. If any MessageProducer already exists in {@link ServiceRegistry},
     * then use it directly, otherwise it will create a new one.
     * </p>
     * 
     * @param timeout
     *        Set the timeout value for the producer
     */
    public void start(long timeout)
    {
        this.timeout = timeout;
        startProducer();
    }

    private void startProducer()
    {
        // The lock ensures concurrent senders that find isInited false look up, create and start
        // the producer only once.
        synchronized (this)
        {
            // A producer from the service registry is preferred and replaces any producer created
            // earlier.
            producer = lookupProducer();
            if (producer == null)
            {
                // createProducer assigns the producer field itself.
                createProducer();
            }
            try
            {
                if (!producer.isInitialized())
                {
                    LOGGER.info("Try to setup the connection to RabbitMQ");
                    producer.start();
                    isInited = true;
                }
            } catch (Exception e)
            {
                // Start failures surface as unchecked IllegalStateException, not as
                // MessagePublishException.
                LOGGER.error("Failed to create the RabbitMQ connection", e);
                throw new IllegalStateException("Cannot create Message Producer due to " + e.getMessage());
            }
        }
    }

    /**
     * Create a {@link RabbitMQService} and construct a new {@link MessageProducer}.
     */
    private void createProducer()
    {
        try
        {
            RabbitMQService service = new RabbitMQService(new Class[]
            { WorkflowCreationConfiguration.class });
            producer = new MessageProducer(service);
            // The timeout only applies to producers created here. It is narrowed to int.
            producer.setWaitForConfirmMilli((int) this.timeout);
        } catch (Exception e)
        {
            LOGGER.error("Failed to create the MessageProducer", e);
            throw new IllegalStateException("Cannot create Message Producer due to " + e.getMessage());
        }
    }

    /**
     * Lookup {@link MessageProducer} from current service registry. If exists, return it, or return null.
     * 
     * @return
     */
    private MessageProducer lookupProducer()
    {
        // Assigns the field as well as returning the result.
        producer = (MessageProducer) ServiceRegistry.getDefault().lookup(MessageProducer.class);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("lookup the MessageProducer is " + producer);
        }
        return producer;
    }

    /**
     * Set up producer and connection if the producer is not correcty initialized. Before call
     * {@link MessageProducer#publish(ComponentType, WorkflowMessage)}, call this method.
     * 
     * @throws MessagePublishException
     */
    private void reSetupConnectionIfNotReady() throws MessagePublishException
    {
        if (!isInited)
        {
            synchronized (this)
            {
                if (!isInited)
                {
                    startProducer();
                }
            }
        }
    }

    public void stop()
    {
        try
        {
            if (producer != null)
            {
                producer.stop();
            }
        } catch (Exception e)
        {
            // Stop failures are logged, not thrown. isInited is left unchanged.
            LOGGER.error("Failed to stop RabbitMQ Connection Service:", e);
        }
    }

    @Override
    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    public String sendCreationMessage(ComponentType type, WorkflowMessage message) throws MessagePublishException
    {
        // A null type fails before any connection attempt.
        Assert.notNull(type, "The ComponentType cannot be null.");
        reSetupConnectionIfNotReady();
        return producer.publish(type, message);
    }

    /**
     * <p>
     * Send the creation message to the queue that the ComponentType specified
     * </p>
     * 
     * @param type
     *        The ComponentType object, which is returned by calling ComponentType.getInstance(...).
     * @param message
     *        The message to be sent. It should be created by calling WorkflowMessageBuild.createMessage()
     * @return The create_id that representing the creation message
     * @throws MessagePublishException
     */
    public static String send(ComponentType type, WorkflowMessage message) throws MessagePublishException
    {
        // The measured time includes connection setup when the producer was not yet started.
        long start = System.currentTimeMillis();
        String createdId = instance.sendCreationMessage(type, message);
        long cost = System.currentTimeMillis() - start;
        LOGGER.debug("Message has been delivered in " + cost + " ms. The create id is :" + createdId);
        return createdId;
    }
}
