package com.sysavio.workflow.plugins.directv.adaptor;

/**
 * This is an ENUM containing constants for handling VTPS Responses
 */
public enum    VTPSResponseConstants {
	
	/**
	 * Bounds are inclusive, and PERCENTAGE_COMPLETE, ASYNCHRONOUS_EVENT_FAILURE_MESSAGES and
	 * APPLICATION_DOWN lie inside ASYNCHRONOUS_EVENT_MESSAGES. Callers must test the narrower
	 * ranges first.
	 */
	SUCCESSFUL_COMMAND_COMPLETION(100,199),
	DONOT_CARE_MESSAGES(200,399),
	ASYNCHRONOUS_EVENT_MESSAGES(400,499),
	ASYNCHRONOUS_EVENT_FAILURE_MESSAGES(410,429),
	ERROR_MESSAGES(500,599),
	PERCENTAGE_COMPLETE(401,402),
	APPLICATION_DOWN(430,431);
	
	private final int start;

	
	/**
	 * @return the end
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * @return the start
	 */
	public int getStart() {
		return start;
	}

	private final int end;

	/**
	 * Returns only the lower bound, for example 100 for SUCCESSFUL_COMMAND_COMPLETION.
	 */
	public int getValue(){ 
		return this.start;
	}

	VTPSResponseConstants(int value){
		this.start= value;
		this.end = value;
	}
	
	VTPSResponseConstants(int start, int end){
		this.start= start;
		this.end = end;
	}
	/**
	 * returns true if int value is within bounds of this Enum
	 * @param value
	 * @return
	 */
	public boolean isWithinRange(int value){
		// Both ends count: 401 and 402 match PERCENTAGE_COMPLETE, 403 does not.
		if(value >= this.start && value <= this.end)
			return true;
		else
			return false;
	}

}
