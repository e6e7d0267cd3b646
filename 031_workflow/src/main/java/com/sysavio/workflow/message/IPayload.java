package com.sysavio.workflow.message;

/**
 * An interface to represent payload of a workflow message. The payload can be
 * anything from a simple string to a complex XML tree.
 * 
 * 
 */
public interface IPayload {

}
