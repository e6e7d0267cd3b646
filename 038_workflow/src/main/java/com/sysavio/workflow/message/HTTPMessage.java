package com.sysavio.workflow.message;

/**
 * Represents an HTTP message, including a payload that can be anything, an optional
 * message attachment and an HTTP command.
 */
public class HTTPMessage
    extends AbstractMessage
    implements IProtocolDependentMessage
{
    private static final String PROTOCOL_NAME = "HTTP";
    private HTTPMethod method;

    /**
     * Default Constructor
     */
    public HTTPMessage()
    {
        // Starts with an empty payload, no attachment and no method.
        this(new HTTPPayload(), null);
    }

    /**
     * Constructs a new HTTPMessage with the specified payload and no attachment.
     * 
     * @param payload The new outgoing message content.
     */
    public HTTPMessage(HTTPPayload payload)
    {
        this(payload, null);
    }

    /**
     * Constructs a new HTTPMessage with the provided payload and optional attachment.
     * A null payload is replaced by an empty one.
     * 
     * @param payload The new message payload.
     * @param attachment The new message attachment. Attachments are optional, so
     *                   this parameter can be null.
     */
    public HTTPMessage(HTTPPayload payload, HTTPAttachment attachment)
    {
        super(payload, attachment);

        // The check has to follow the super call, which must come first; replacing null here means
        // getPayload does not return null for messages built this way.
        if (getPayload() == null)
        {
            super.setPayload(new HTTPPayload());
        }
    }

    /**
     * Constructs a new HTTPMessage with the provided payload and optional attachment.
     * 
     * @param payload The new message payload.
     * @param attachment The new message attachment. Attachments are optional, so
     *                   this parameter can be null.
     * @param method The identifier for the type of HTTP message being sent.
     */
    public HTTPMessage(HTTPPayload payload, HTTPAttachment attachment, HTTPMethod method)
    {
        // Payload and attachment are stored as given, without the empty-payload substitution done
        // by the two-argument constructor.
        super(payload, attachment);
        this.method = method;
    }

    /**
     * Sets the specified {@link HTTPAttachment} on this HTTPMessage, replacing
     * any previous attachment.
     * 
     * @param attachment The new message attachment.
     */
    public void addAttachment(HTTPAttachment attachment)
    {
        // Passing null removes the current attachment.
        super.setAttachment(attachment);
    }

    /**
     * Returns the protocol name ( {@link #PROTOCOL_NAME} ) for this message.
     * 
     * @return A string identifiying this message as an HTTP message.
     */
    public String getProtocolName()
    {
        // Same constant for every instance, whatever the method.
        return PROTOCOL_NAME;
    }

    /**
     * Returns the HTTP command identifier.
     * 
     * @return The HTTP command for this HTTPMessage; or null if none was set.
     */
    public HTTPMethod getMethod()
    {
        return this.method;
    }

    /**
     * Sets the HTTP command for this object
     * 
     * @param method the new HTTP command
     */
    public void setMethod(HTTPMethod method)
    {
        this.method = method;
    }
}
