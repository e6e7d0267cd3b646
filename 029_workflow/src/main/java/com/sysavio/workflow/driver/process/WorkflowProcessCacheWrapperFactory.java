/*
 * Static holder for the single coder used to turn processes into wrappers and wrappers back into
 * processes. A coder must be registered or activated before either create is called, and a later
 * registration replaces it for every caller.
 */
package com.sysavio.workflow.driver.process;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.internal.WorkflowProcessConvertor;

public class WorkflowProcessCacheWrapperFactory {

	private static IProcessCoder coder;

	public static void registerCoder(IProcessCoder processCoder) {
		coder = processCoder;
	}

	/**
	 * Installs the FST-based coder built around the given convertor.
	 */
	public static void activateDefaultCoder(WorkflowProcessConvertor convertor) {
		coder = new ProcessCoderDefaultImpl(convertor);
	}

	public static WorkflowProcessCacheWrapper create(WorkflowProcess entity) {
		return new WorkflowProcessCacheWrapper(entity,coder.encode(entity));
	}

	public static WorkflowProcess create(WorkflowProcessCacheWrapper entity) {

		return coder.decode(entity.getCache());
	}
}
