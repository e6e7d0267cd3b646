/*
 * RecoverToken marked with DistributedLocalCallable. It inherits the root-token check and all
 * recovery logic, and adds nothing.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedLocalCallable;
import com.sysavio.workflow.core.CustomToken;

public class LocalRecoverToken extends RecoverToken implements DistributedLocalCallable<CustomToken>{

	private static final long serialVersionUID = 1L;

	public LocalRecoverToken(CustomToken token) {
		super(token);
	}
}
