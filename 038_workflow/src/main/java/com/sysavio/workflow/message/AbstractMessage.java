package com.sysavio.workflow.message;

/**
 * Abstract base class that other Message classes can use to avoid having to
 * duplicate some of the same functionality.
 */
public abstract class AbstractMessage
    implements IMessage
{
    private IPayload payload;
    private IMessageAttachment attachment;

    /**
     * Constructs a new AbstractMessage with no payload or attachment.
     */
    protected AbstractMessage()
    {
        // Blank message
    };

    /**
     * Constructs an AbstractMessage with the specified payload but with no
     * attachment.
     * 
     * @param payload The new outgoing message content.
     */
    protected AbstractMessage(IPayload payload)
    {
        // The attachment is left null, so toString omits it.
        this(payload, null);
    }

    /**
     * Constructs an AbstractMessage with the specified payload and attachment.
     * 
     * @param payload The new message payload.
     * @param attachment The new message attachment. Attachments are
     *                   optional, so this parameter can be null.
     */
    protected AbstractMessage(IPayload payload, IMessageAttachment attachment)
    {
        // Both values are stored without checks; either may be null.
        this.payload = payload;
        this.attachment = attachment;
    }

    /**
     * Returns the optional message attachment, or null if no attachment has
     * been set for this message.
     * 
     * @return The attachment of this message; or null if an attachment has not
     *         been included or was not saved.
     */
    public IMessageAttachment getAttachment()
    {
        return this.attachment;
    }

    /**
     * Sets the optional attachment for this message.
     * 
     * @param attachment The new attachment for this message; or null if there
     *                   is no attachment.
     */
    protected void setAttachment(IMessageAttachment attachment)
    {
        // Only subclasses can change the attachment; passing null removes it.
        this.attachment = attachment;
    }

    /**
     * Returns the message payload.
     * 
     * @return The content of this message, including any arguments.
     */
    public IPayload getPayload()
    {
        return this.payload;
    }

    /**
     * Sets the payload for this object
     * 
     * @param payload the new value of the payload
     */
    protected void setPayload(IPayload payload)
    {
        // Subclasses use this to swap in a default payload after construction.
        this.payload = payload;
    }

    /**
     * Returns a String reprsentation of this message, consisting of the payload
     * plus the attachment, if present.
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        // The payload is always printed, as "null" when missing; the attachment part is added only
        // when set, e.g. "Message payload=P, attachment=A".
        buf.append("Message payload=").append(this.payload);
        if (this.attachment != null)
        {
            buf.append(", attachment=").append(this.attachment);
        }
        return buf.toString();
    }
}
