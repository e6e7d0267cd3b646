package com.sysavio.workflow.simulator.message;

/**
 * The direction of a simulator message: sent by the simulator, received in the incoming
 * folder, or the server's response to a sent message.
 */
public enum MessageType {
    Outgoing,
    Incoming,
    Response
}
