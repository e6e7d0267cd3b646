package com.sysavio.workflow.exe.message;

/**
 * Reads a message from a resource
 * 
 *
 */
public class MessageReceiver extends AbstractMessageReceiver {
	/**
	 * All behaviour comes from AbstractMessageReceiver; this class only makes it instantiable.
	 */
	private static final long serialVersionUID = 3370146075542489209L;

}
