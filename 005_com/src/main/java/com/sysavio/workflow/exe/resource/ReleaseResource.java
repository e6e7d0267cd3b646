package com.sysavio.workflow.exe.resource;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.resourcemanager.event.ReleaseResourceEvent;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

/**
 * Action handler that is fired when resource must be released
 * this will send a release event through the mediator
 */
public class ReleaseResource implements ActionHandler {

    private static final Logger logger = Logger.getLogger(ReleaseResource.class);
    private static final long serialVersionUID = 2457819245589204128L;

    @Override
    public void execute(ExecutionContext ec) throws Exception {
        Token token = ec.getToken();
        ContextInstance contextInstance = token.getProcessInstance().getContextInstance();

    	Node node = ec.getTransitionSource();
        if (node == null) { 
        	node = token.getNode();
        }
       
        clearResourceAllocationKey(ec);
         
        String resourceName = new StringBuilder("_resource_").append(token.getId()).toString();
        // we don't have resource, it's already released
        if (!contextInstance.hasTransientVariable(resourceName)) {
            return;
        }
        
        logger.info(token + " node (" + node.getName() +") releasing resource");
        //send asynchronous release event
        DefaultMediator.getInstance().sendAsync(new ReleaseResourceEvent(this, token, node));
                
        contextInstance.deleteTransientVariable(resourceName);
    }
    
    /**
     * Clears the token specific and the general resource allocation key variables
     */
    private void clearResourceAllocationKey(ExecutionContext ec) {
        String allocationKeyVarParent = RequestResource.RESOURCE_ALLOCATION_VAR;
        String allocationKeyVarChild = new StringBuilder(allocationKeyVarParent).append("_").append(ec.getToken().getId()).toString();
        
        ec.setVariable(allocationKeyVarChild, null);
        ec.setVariable(allocationKeyVarParent, null);
    }
}
