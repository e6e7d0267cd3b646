package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedLocalCallable;
import com.sysavio.workflow.core.CustomToken;

/**
 * Cancels like CancelToken, but is marked as a local distributed callable, so it runs in this
 * JVM.
 */
public class LocalCancelToken extends CancelToken implements DistributedLocalCallable<CustomToken> {

	private static final long serialVersionUID = 4425693370615837082L;

	public LocalCancelToken(CustomToken token) {
		super(token);
	}
}
