package com.sysavio.workflow.comm;

import java.io.Serializable;

/**
 * A device that a message comes from. Sources travel inside workflow
 * messages, so they are serializable.
 * 
 */
public interface ISource extends IDevice, Serializable {

}
