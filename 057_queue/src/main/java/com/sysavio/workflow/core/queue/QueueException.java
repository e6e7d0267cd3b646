package com.sysavio.workflow.core.queue;

/**
 * Thrown when an item cannot be inserted into or removed from a Queue
 *
 */
public class QueueException extends RuntimeException
{
	private static final long serialVersionUID = 6212867513069541274L;

	public QueueException(String message)
	{
		super(message);
	}
	
	public QueueException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
}//end QueueException
