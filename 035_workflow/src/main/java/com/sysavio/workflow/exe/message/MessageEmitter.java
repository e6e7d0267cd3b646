package com.sysavio.workflow.exe.message;

/**
 * Sends a message to a resource. 
 * 
 *
 */
public class MessageEmitter extends AbstractMessageEmitter {
    /**
     * All behaviour comes from AbstractMessageEmitter; this class only makes it instantiable.
     */
    private static final long serialVersionUID = -7054638371474821832L;

}
