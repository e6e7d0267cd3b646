package com.sysavio.workflow.message;

/**
 * This object contains all the data for an incoming or outgoing
 * message.  It includes the payload (message content) and an
 * optional message attachement.  Applications can retrieve these messages
 * to process incoming messages, or build new instances to send as
 * outgoing messages.
 */
public class TCPMessage
    extends AbstractMessage
    implements IProtocolDependentMessage
{
    private static final String PROTOCOL_NAME = "TCP";
    
    /**
     * Default Constructor
     */
    public TCPMessage()
    {
        // Passes a fresh payload so the message never starts without one.
        this(new TCPPayload());
    }

    /**
     * Constructs a new TCPMessage with the specified payload and no attachment.
     * 
     * @param payload The new outgoing message content.
     */
    public TCPMessage(TCPPayload payload)
    {
        super(payload);
        // A null payload passed in is replaced with an empty one, so getPayload does not return
        // null after construction.
        if (getPayload() == null)
        {
            setPayload(new TCPPayload());
        }
    }

    /**
     * Return the protocol name used in this instance of the data transfer
     * service
     */
    public String getProtocolName()
    {
        return PROTOCOL_NAME;
    }
}
