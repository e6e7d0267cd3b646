package com.sysavio.workflow.message;

import java.io.Serializable;

/**
 * A request to archive one work order, sent through the archive queue: the
 * process id, whether the work order was still in progress when it was
 * requested, and how often archiving it has been retried.
 * 
 */
public class ArchiveMessage implements Serializable {

	private static final long serialVersionUID = -7352916049114733212L;

	private Long processId;

	private boolean inProgress;

	private int retryCount;

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Counts one more retry.
	 */
	public void incrRetryCount() {
		retryCount++;
	}

	public String toString() {
		return "ArchiveMessage [processId=" + processId + ", inProgress=" + inProgress + ", retryCount="
				+ retryCount + "]";
	}
}
