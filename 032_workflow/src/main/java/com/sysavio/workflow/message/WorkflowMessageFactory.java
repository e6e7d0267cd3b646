/*
 * Assembles workflow messages: each static entry point makes a fresh factory and delegates to
 * protected instance methods, which build the WorkflowMessage and attach an HTTPDevice source
 * named WFS. Control messages also get an HTTPDevice response destination at the same service URL.
 * Ack and nack replies reuse the uid and key of the message they answer. The ExecutionContext
 * variant derives the message key and origin from the context's token.
 */
package com.sysavio.workflow.message;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.message.util.DefaultMessageKeyGenerator;
import com.sysavio.workflow.message.util.IMessageKeyGenerationStrategy;

import org.jbpm.graph.exe.ExecutionContext;

public class WorkflowMessageFactory
{
    private static final String PROTOCOL = "https://";
    private static final String SERVICE_PATH = "/workflow/services/AdaptorService";
    private static final String HOSTNAME = "app";
    private static final String SOURCE = "WFS";
    private static final Integer PORT = 8443;

    /**
     * A new factory is made on each static call, so no state is kept between messages.
     */
    private static WorkflowMessageFactory newInstance()
    {
        return new WorkflowMessageFactory();
    }

    public static WorkflowMessage createControlMessage(String uid)
    {
        /*
         * Control messages are created with the given uid.
         */

        return newInstance().createControlMessageImpl(uid);
    }

    /**
     * Create a control message that has uid and a key generated from the
     * execution context's token
     * 
     * @param uid
     *            the message uid
     * @param ec
     *            the execution context
     * @return WorkflowMessage
     */
    public static WorkflowMessage createControlMessage(String uid,
            ExecutionContext ec)
    {

        return newInstance().createControlMessageImpl(uid, ec);

    }

    /**
     * Acks and nacks carry no origin and no response destination; only uid, key and source are
     * set.
     */
    public static WorkflowMessage createAckMessage(WorkflowMessage message)
    {
        return newInstance().createWorkflowMessageImpl(message.getMessageUID(),
            message.getKey(), WorkflowMessage.MessageType.ack);
    }

    public static WorkflowMessage createNackMessage(WorkflowMessage message)
    {
        return newInstance().createWorkflowMessageImpl(message.getMessageUID(),
            message.getKey(), WorkflowMessage.MessageType.nack);
    }

    protected WorkflowMessage createControlMessageImpl(String uid)
    {

        IMessageUID messageUid = new MessageUIDImpl(uid);
        // The uid-only form passes null for both key and origin; WorkflowMessageBuilder sets the
        // key later through token().
        WorkflowMessage message =
                createWorkflowMessageImpl(messageUid, null, null,
                    WorkflowMessage.MessageType.control);

        message.setResponseDestination(createResponseDestination());

        return message;
    }

    /**
     * Run the instance version of the method
     * 
     * @param uid
     *            the message uid
     * @param ec
     *            the execution context
     * @return WorkflowMessage
     */
    protected WorkflowMessage createControlMessageImpl(String uid,
            ExecutionContext ec)
    {
        // Key and origin are both derived from ec.getToken(), by generate and generateOrigin
        // respectively.
        IMessageKey key = createMessageKey(ec);

        IMessageUID messageUid = new MessageUIDImpl(uid);

        IMessageKey origin = createOrigin(ec);

        WorkflowMessage message =
                createWorkflowMessageImpl(messageUid, key, origin,
                    WorkflowMessage.MessageType.control);
        message.setResponseDestination(createResponseDestination());

        return message;
    }

    /**
     * The three-argument overload builds the message without an origin and the four-argument one
     * adds it; both set the source.
     */
    protected WorkflowMessage createWorkflowMessageImpl(IMessageUID uid,
            IMessageKey key, WorkflowMessage.MessageType type)
    {
        WorkflowMessage message = new WorkflowMessage(uid, key, type);

        message.setSource(createSource());

        return message;
    }

    protected WorkflowMessage createWorkflowMessageImpl(IMessageUID uid,
            IMessageKey key, IMessageKey origin, WorkflowMessage.MessageType type)
    {
        WorkflowMessage message = new WorkflowMessage(uid, key, origin, type);

        message.setSource(createSource());

        return message;
    }

    private ISource createSource()
    {
        // The source device carries the name WFS; the response destination below is built without
        // a name.
        return new HTTPDevice(url(), SOURCE);
    }

    private IDestination createResponseDestination()
    {
        return new HTTPDevice(url());
    }

    private IMessageKey createMessageKey(final ExecutionContext ec)
    {
        IMessageKeyGenerationStrategy keyGenStrategy =
                new DefaultMessageKeyGenerator();

        return keyGenStrategy.generate(ec.getToken());
    }
    
    private IMessageKey createOrigin(final ExecutionContext ec)
    {
        IMessageKeyGenerationStrategy keyGenStrategy =
                new DefaultMessageKeyGenerator();

        return keyGenStrategy.generateOrigin(ec.getToken());
    }
    
    private String url()
    {
        return PROTOCOL + HOSTNAME + ":" + PORT + SERVICE_PATH;
    }

}
