/*
 * Unchecked exception, so callers need not declare it. Its four constructors each pass their
 * arguments straight to RuntimeException.
 */
package com.sysavio.workflow.resourcemanager;

public class LocalCacheNotReadyException extends RuntimeException {
	private static final long serialVersionUID = -9141011211652866346L;

	public LocalCacheNotReadyException() {
		super();
	}

	public LocalCacheNotReadyException(String message) {
		super(message);
	}

	public LocalCacheNotReadyException(String message, Throwable cause) {
		super(message, cause);
	}

	public LocalCacheNotReadyException(Throwable cause) {
		super(cause);
	}
}
