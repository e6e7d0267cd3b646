/*
 * Listener contract with one callback for received-message events and one for outgoing-message
 * events.
 */
package com.sysavio.workflow.simulator.message.event;

import java.util.EventListener;

public interface MessageEventListener extends EventListener {

    public void handleReceivedMessage(MessageReceivedEvent event);

    public void handleOutgoingMessage(MessageSendEvent event);
}
