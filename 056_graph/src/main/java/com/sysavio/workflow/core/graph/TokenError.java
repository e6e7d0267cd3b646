/*
 * Holds one error recorded on a workflow token: the token, an error category, a free-form message
 * and a time. Three readers turn these into text. Child-process failures, timeouts and loop-limit
 * errors build their text from fixed keys plus data read from the token. Any other category
 * returns the stored message unchanged.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.util.WorkflowMessageBundleHelper;

import java.util.Date;
import java.util.ResourceBundle;

public class TokenError {
	
	
	/**
	 * These are message keys, not text: getMessage and getLocalizedMessage resolve them, while
	 * getMessageWithKey returns them as they stand.
	 */
	public static final String KEY_SUBPROCESS_FAILED = "token.error.subprocessFailed";
	public static final String KEY_SUBPROCESS_FAILED_DETAIL = "token.error.subprocessFailedDetail";
	public static final String KEY_TIMEOUT = "token.error.timeOutError";
	public static final String KEY_LOOP_EXCEEDED = "token.error.loopExceededError";
	
	private CustomToken token;
	private ErrorCategory category;
	private String message;	
	private Date time;
	
	public TokenError(CustomToken token, ErrorCategory category, String message, Date time) {
		this.token = token;
		this.category = category;
		this.message = message;
		this.time = time;
	}
	
	public ErrorCategory getCategory() {
		return this.category;
	}
	
	public String getMessage() {
		// The bundle is looked up again on every call, using the JVM default locale.
		ResourceBundle bundle = ResourceBundle.getBundle("WorkflowProcessMessage");
		if (category == ErrorCategory.CHILD_PROCESS_FAILED) {
			WorkflowProcess childWf = token.getSubProcessInstance();
			// Reads the child process's root-token error and asks it for its own message, so
			// nested subprocess failures chain their texts together. This needs the token to have
			// a subprocess whose root token has error details.
			TokenError childError = childWf.getRootToken().getErrorDetails();				
			String sMsg = childError.getMessage();
			return String.format(bundle.getString(KEY_SUBPROCESS_FAILED_DETAIL), childWf.getId(), sMsg);
		} else 
		if (category == ErrorCategory.TIMEOUT) {
			// A timeout message is the resolved text, a space, then the name of the node the token
			// is on.
			return bundle.getString(KEY_TIMEOUT) + " " + token.getCurrentNode().getName();
		}else if (category == ErrorCategory.INFINITE_LOOP) {
			return bundle.getString(KEY_LOOP_EXCEEDED);
		} else return this.message;		
	}
	
	/**
	 * support localization lookups
	 */
	public String getLocalizedMessage() {
		// Has the same branches as getMessage, but resolves each key through the helper instead of
		// the bundle.
		if (category == ErrorCategory.CHILD_PROCESS_FAILED) {
			WorkflowProcess childWf = token.getSubProcessInstance();
			TokenError childError = childWf.getRootToken().getErrorDetails();
			String sMsg = childError.getMessage();
			return String.format(WorkflowMessageBundleHelper.getWorkflowMessage(KEY_SUBPROCESS_FAILED_DETAIL), childWf.getId(), sMsg);
		} else 
		if (category == ErrorCategory.TIMEOUT) {
			return WorkflowMessageBundleHelper.getWorkflowMessage(KEY_TIMEOUT) + " " + token.getCurrentNode().getName();
		}else if (category == ErrorCategory.INFINITE_LOOP) {
			return WorkflowMessageBundleHelper.getWorkflowMessage(KEY_LOOP_EXCEEDED);
		} else return this.message;		
	}	
	
	public String getMessageWithKey() {
		if (category == ErrorCategory.CHILD_PROCESS_FAILED) {
				// Uses the shorter key plus the child id and leaves out the child's message. For
				// example, with a child whose id is 42, this returns "token.error.subprocessFailed
				// 42".
				return KEY_SUBPROCESS_FAILED + " " + token.getSubProcessInstance().getId();
		} else 
		if (category == ErrorCategory.TIMEOUT) {
			return KEY_TIMEOUT + " " + token.getCurrentNode().getName();
		}else if (category == ErrorCategory.INFINITE_LOOP) {
			return KEY_LOOP_EXCEEDED;
		} else return this.message;		
	}	
	
	public Date getTime() {
		return time;
	}
}
