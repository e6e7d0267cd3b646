package com.sysavio.workflow.message.producer;

import com.sysavio.workflow.message.ResourceStateMessage;

/**
 *
 * Interface used to send a resource status change message
 *
 */
public interface IResourceStatusNotifier {

    /**
     * Notify resource status change
     * @param  resourceStateMessage, the status Message
     */
    void notify(ResourceStateMessage resourceStateMessage)
            throws MessagePublishException;
}
