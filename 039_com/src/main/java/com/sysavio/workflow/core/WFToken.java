/*
 * A token snapshot with a tree of child tokens, status and error type held as enum ordinals, and
 * error details. Ordinals map back through ProcessStatus.values() and ErrorCategory.values(). The
 * localized getters look up text through WorkflowMessageBundleHelper.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.TokenError;
import com.sysavio.workflow.core.util.WorkflowMessageBundleHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WFToken {
	private static final String STATUS_KEY_PREFIX = "process.status.";
	/**
	 * Message keys that may appear inside an error comment; getLocalizedErrorComment swaps each
	 * one for its message text.
	 */
	private static final String[] ERROR_KEYS = {TokenError.KEY_SUBPROCESS_FAILED, TokenError.KEY_TIMEOUT,
			TokenError.KEY_LOOP_EXCEEDED};
	private long tokenId;
	private long processId;
	/**
	 * Ordinal of a ProcessStatus, for example 1 for RUNNING; the default 0 reads as CREATED, and
	 * administrativeStatus works the same way.
	 */
	private int operationalStatus; 
	private int administrativeStatus;
	private String nodeName;
	private Date startTime; 
	private Date endTime;
	private List<WFToken> children = new ArrayList<WFToken>();
	private Date errorTime;
	private String errorComment;
	private int errorType;
	
	/**
	 * Depth-first search that includes this token itself; returns null when no token in the
	 * subtree has the id.
	 */
	public WFToken getChildWithId(long id) {
		if (this.tokenId == id) {
			return this;
		}
		WFToken returnVal = null;
		for (WFToken child : children) {
			returnVal = child.getChildWithId(id);
			if (returnVal != null) {
				return returnVal;
			}
		}
		return null;
	}
	
	public List<WFToken> getAllChildren() {
		// Direct children first, then each child's descendants in turn: for children A and B where
		// A has child C, the list is A, B, C. This token itself is left out.
		List<WFToken> returnVal = new ArrayList<WFToken>();
		returnVal.addAll(children);
		for (WFToken child:children) {
			returnVal.addAll(child.getAllChildren());
		}
		return returnVal;
	}
	
	public List<WFToken> getChildren() {
		return children;
	}

	public void addChild(WFToken child) {
		// Null children are dropped, so the recursive walks never meet a null.
		if(child == null){
			return;
		}
		children.add(child);
	}
	public long getTokenId() {
		return tokenId;
	}
	public void setTokenId(long tokenId) {
		this.tokenId = tokenId;
	}
	public int getOperationalStatus() {
		return operationalStatus;
	}
	
	public String getOperationalStatusStr() {
		// A value outside ProcessStatus's ordinal range throws ArrayIndexOutOfBoundsException; the
		// same holds for getStatus and the administrative getters.
		return ProcessStatus.values()[operationalStatus].name();
	}
	
	public void setOperationalStatus(int operationalStatus) {
		this.operationalStatus = operationalStatus;
	}

	public ProcessStatus getStatus() {
		return ProcessStatus.values()[operationalStatus];
	}
	
	public int getAdministrativeStatus() {
		return administrativeStatus;
	}
	
	public String getAdministrativeStatusStr() {
		return ProcessStatus.values()[administrativeStatus].name();
	}
	
	public ProcessStatus getAdminStatus() {
		return ProcessStatus.values()[administrativeStatus];
	}
	
	public void setAdministrativeStatus(int adminStatus) {
		this.administrativeStatus = adminStatus;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public String getErrorComment() {
		return errorComment;
	}

	public void setErrorComment(String errorComment) {
		this.errorComment = errorComment;
	}

	public Date getErrorTime() {
		return errorTime;
	}

	public void setErrorTime(Date errorTime) {
		this.errorTime = errorTime;
	}

	public int getErrorType() {
		return errorType;
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
	
	public String getErrorTypeStr() {
		// errorType indexes ErrorCategory by declaration order, with the same range rule as the
		// status getters.
		return ErrorCategory.values()[errorType].name();
	}

	/**
	 * @return the error comment, the message keys it holds replaced by their text in the current
	 *         locale
	 */
	public String getLocalizedErrorComment() {
		String comment = errorComment;
		if (comment != null) {
			for (String key : ERROR_KEYS) {
				if (comment.contains(key)) {
					// String.replace swaps every occurrence of the key, and the keys are handled
					// in ERROR_KEYS order.
					comment = comment.replace(key, WorkflowMessageBundleHelper.getWorkflowMessage(key));
				}
			}
		}
		return comment;
	}

	public String getLocalizedOperationalStatus() {
		return getLocalizedStatus(getStatus());
	}

	public String getLocalizedAdministrativeStatus() {
		return getLocalizedStatus(getAdminStatus());
	}

	/**
	 * @return the text of the status in the current locale, or its name where the messages have
	 *         none
	 */
	private static String getLocalizedStatus(ProcessStatus status) {
		// The key is the prefix plus the enum name, for example process.status.PAUSED; isEmpty is
		// called on the result, so the helper must not return null.
		String text = WorkflowMessageBundleHelper.getWorkflowMessage(STATUS_KEY_PREFIX + status.name());
		return text.isEmpty() ? status.name() : text;
	}
}
