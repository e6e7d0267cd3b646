/*
 * Runtime exception used to reject a workflow message. It can also say whether the message file
 * should go to the rejected folder, and it can carry the rejected message.
 */
package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.message.WorkflowMessage;

public class RejectExecutionMessageExecption extends RuntimeException {

	private static final long serialVersionUID = 1941236087219479085L;
	/**
	 * Defaults to true; only the (String, boolean) constructor can turn it off.
	 */
	private boolean moveMessageToRejectFolder = true;
	/**
	 * Stays null unless the (String, WorkflowMessage) constructor is used.
	 */
	private WorkflowMessage message;

	public RejectExecutionMessageExecption(String message){
		super(message);
	}

	public RejectExecutionMessageExecption(String message, Exception cause) {
		super(message, cause);
	}

	public RejectExecutionMessageExecption(String message,
			boolean moveMessageToRejectFolder) {
		super(message);
		this.moveMessageToRejectFolder = moveMessageToRejectFolder;
	}

	public RejectExecutionMessageExecption(String error, WorkflowMessage message) {
		super(error);
		this.message = message;
	}

	public boolean isMoveMessageToRejectFolder() {
		return moveMessageToRejectFolder;
	}

	public WorkflowMessage getWFMessage(){
		return message;
	}
}
