package com.sysavio.workflow.adaptor.messageidentifier;

import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;

/**
 * Determines the UID of a message that reaches an adaptor, from its
 * payload. An adaptor asks its identifiers in turn until one knows the
 * message.
 */
public interface IMessageIdentifier {

    /**
     * Returns the UID of the message, or null if this identifier does not
     * recognise it.
     *
     * @param message the message to identify
     * @return the message UID, or null
     */
    IMessageUID identify(IMessage message);
}
