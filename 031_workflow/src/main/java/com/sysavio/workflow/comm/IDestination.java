package com.sysavio.workflow.comm;

import java.io.Serializable;

/**
 * A device that a message can be sent to, or that a response is to be sent
 * back to. Destinations travel inside workflow messages, so they are
 * serializable.
 * 
 */
public interface IDestination extends IDevice, Serializable {

}
