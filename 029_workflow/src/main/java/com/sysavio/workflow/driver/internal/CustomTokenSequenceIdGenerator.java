/*
 * Draws token ids from the jbpm_token_seq database sequence through the inherited query, and
 * registers as a service whose start and stop do nothing.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.service.Service;

public class CustomTokenSequenceIdGenerator extends DBSequenceIdentityGenerator implements ISequenceIdGenerator, Service {
	public long queryId() {
		return super.queryId("jbpm_token_seq");
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public String getServiceName() {
		return CustomTokenSequenceIdGenerator.class.getName();
	}
     
}
