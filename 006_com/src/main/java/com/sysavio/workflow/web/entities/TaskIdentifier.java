package com.sysavio.workflow.web.entities;

import java.util.StringTokenizer;

/**
 * This class is used to parse the combined task identifier string
 * in the form PROCESS_ID:TASK_INSTANCE_ID
 * 
 * Examples:
 * 1527:5323
 * where:
 * 1527 is the ID of the process instance
 * 5323 is the ID of the task instance
 */
public final class TaskIdentifier
{
	private long processID;
	private long taskInstanceID;
	
	/**
	 * CONSTRUCTOR
	 * @param task the string representation of the task identifier
	 */
	public TaskIdentifier(String task)
	{
		// "1527:5323" gives 1527 and 5323. StringTokenizer skips empty tokens, so "1527::5323"
		// parses the same way, and anything after a second colon is ignored. A missing second part
		// throws NoSuchElementException, and non-digits throw NumberFormatException.
		StringTokenizer st = new StringTokenizer(task, ":");
		this.processID = Long.parseLong(st.nextToken());
		this.taskInstanceID = Long.parseLong(st.nextToken());
	}
	
	/**
	 * Getter
	 * @return the processID
	 */
	public long getProcessID() 
	{
		return this.processID;
	}
	
	/**
	 * Getter
	 * @return the taskInstanceID
	 */
	public long getTaskInstanceID() 
	{
		return this.taskInstanceID;
	}
	
	/**
	 * Returns the process and task instance ids with label descriptions.
	 * @return the labeled identifier.
	 */
	@Override
	public String toString() 
	{
	    return "PROCESS ID: " + this.processID + " | TASK INSTANCE ID: " + taskInstanceID; 
	}
	
}
