/*
 * Copies the allocation key held in the token's transient "_allocated_resource_<tokenId>" variable
 * into a persistent "_current_resource_<node><tokenId>" variable, under the process lock. It does
 * nothing when no key is held. RequestResource later reads this variable as its last fallback, and
 * ReleaseResource clears it.
 */
package com.sysavio.workflow.exe.resource;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;

public class SetResource  implements ActionHandler {

	private static final Logger LOGGER = Logger.getLogger(SetResource.class);

	private static final long serialVersionUID = -555539157447715058L;

	public void execute(ExecutionContext context) throws Exception {
		CustomToken token = (CustomToken) context.getToken();
		WorkflowProcess process = token.getProcessInstance();
		ContextInstance ci = process.getContextInstance();
		String key = (String)ci.getTransientVariable("_allocated_resource_" + token.getId());
		Node node = token.getCurrentNode();
		
		if(key == null) {
			return;
		}
		LOGGER.debug(token + " using resource key " + key);
		process.lock();
		try{
			// Node name and token id are joined with no separator, so node "build" and token 7
			// give "_current_resource_build7".
			ci.setVariable("_current_resource_" + node.getName() + token.getId(), key);
		} finally {
			process.unlock();
		}
	}
}
