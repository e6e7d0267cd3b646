/*
 * Event object that pairs an outgoing message's dispatch data with its source object; it is
 * delivered through handleOutgoingMessage.
 */
package com.sysavio.workflow.simulator.message.event;

import com.sysavio.workflow.simulator.message.MessageDispatchData;

import java.util.EventObject;

public class MessageSendEvent extends EventObject {

    private MessageDispatchData dispatchData = null;
    private static final long serialVersionUID = 9128399925504711504L;

    /**
     * EventObject's constructor throws IllegalArgumentException for a null source, while null
     * dispatch data is stored as given and returned by getDispatchData.
     */
    public MessageSendEvent(Object eventSource, MessageDispatchData data) {
        super(eventSource);
        this.dispatchData = data;
    }

    public MessageDispatchData getDispatchData() {
        return this.dispatchData;
    }
}
