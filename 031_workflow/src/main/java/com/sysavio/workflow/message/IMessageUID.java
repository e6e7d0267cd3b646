package com.sysavio.workflow.message;

/**
 * This is supposed to uniquely identify an action that should be performed on
 * the payload when the request is received. This value is returned by the user
 * as-is to indicate request/response pairing. For state transition requestors
 * (usually wrappers or units working within a flow), the value can be
 * incremented to indicate continuation of the workflow.
 * 
 * For example, the request "0.1.2" will result in continuation as "0.1.3" for
 * sync calls, and "0.1.3" / .x / .y / .y.x / .x.x / async calls. ".x" and ".y"
 * represent deviations, or "reinsertions" of dead lines.
 * 
 * 
 */
public interface IMessageUID {

	/**
	 * Get this message UID
	 * 
	 * @return String
	 */
	public String getUID();

	/**
	 * Get this message name
	 * 
	 * @return String
	 */
	public String getName();
}
