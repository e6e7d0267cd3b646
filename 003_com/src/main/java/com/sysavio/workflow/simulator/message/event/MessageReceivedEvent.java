/*
 * Event object that carries a received Message and the object that raised it; it is delivered
 * through handleReceivedMessage.
 */
package com.sysavio.workflow.simulator.message.event;

import com.sysavio.workflow.simulator.message.Message;

import java.util.EventObject;

public class MessageReceivedEvent extends EventObject {

    private Message message = null;
    private static final long serialVersionUID = 6853665883661564136L;

    /**
     * EventObject's constructor rejects a null source with IllegalArgumentException, while a null
     * message is stored as given.
     */
    public MessageReceivedEvent(Object eventSource, Message receivedMessage) {
        super(eventSource);
        this.message = receivedMessage;
    }

    public Message getMessage() {
        return this.message;
    }
}
