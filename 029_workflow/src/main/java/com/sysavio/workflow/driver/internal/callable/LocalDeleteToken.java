package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedLocalCallable;
import com.sysavio.workflow.core.CustomToken;

/**
 * Deletes like DeleteToken, but is marked as a local distributed callable, so it runs in this
 * JVM.
 */
public class LocalDeleteToken extends DeleteToken implements DistributedLocalCallable<CustomToken> {

	private static final long serialVersionUID = -6029115348720744251L;

	public LocalDeleteToken(CustomToken token) {
		super(token);
	}
}
