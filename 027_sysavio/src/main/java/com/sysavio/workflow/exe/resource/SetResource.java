/*
 * A jBPM action that looks up the resource key stored for the current token in a transient process
 * variable and, if one exists, copies it into a regular process variable keyed by the current
 * node's name and the token id. When no key was allocated it returns without writing anything.
 */
package com.sysavio.workflow.exe.resource;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;

public class SetResource implements ActionHandler {
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(SetResource.class));

    private static final long serialVersionUID = -555539157447715058L;

	public void execute(ExecutionContext context) throws Exception {
		
		CustomToken token = (CustomToken)context.getToken();
        WorkflowProcess process = token.getProcessInstance();
        
        ContextInstance ci = process.getContextInstance();
        String key = (String) ci.getTransientVariable("_allocated_resource_" + token.getId());
        
		Node node = token.getCurrentNode();
		
        // Returning here leaves any earlier "_current_resource_" value for this node and token
        // unchanged.
        if (key == null) {
        	return;
        }
        
        LOGGER.debug(token + " using resource key " + key);
        
        // Node name and token id are joined with no separator, so node "encode" with token 7 gives
        // "_current_resource_encode7".
        ci.setVariable("_current_resource_" + node.getName() + token.getId(), key);
	}

}
