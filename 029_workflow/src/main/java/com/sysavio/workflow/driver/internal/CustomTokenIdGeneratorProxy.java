/*
 * Delegates each token id request to the CustomTokenSequenceIdGenerator registered in the default
 * ServiceRegistry, looking it up anew on every queryId call.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.entity.ITokenIdGenerator;
import com.sysavio.workflow.core.service.ServiceRegistry;

public class CustomTokenIdGeneratorProxy implements ITokenIdGenerator {

	private static final long serialVersionUID = -1765056749673829250L;

	@Override
	public long queryId() {
		CustomTokenSequenceIdGenerator service =ServiceRegistry.getDefault().lookup(CustomTokenSequenceIdGenerator.class);
		return service.queryId();
	}

}
