/*
 * Takes a read-only picture of an execution context. The constructor records the token's current
 * node, selects that task node's undo task, and builds an ImmutableContextInstance, which
 * getContextInstance returns in place of the live one. Variables and transient variables are
 * copied only while the token's node is a TaskNode; otherwise both maps stay empty. Every setter,
 * creator and deleter on the copy does nothing, so writes through the snapshot are dropped.
 */
package com.sysavio.workflow.core.graph.exe;

import com.sysavio.workflow.core.WorkflowProcess;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.TaskNode;

public class ExecutionContextSnapshot extends ExecutionContext 
{
	/**
	 * Fixed at construction, so getNode keeps returning it after the token moves on.
	 */
	protected Node node;
	protected ContextInstance contextInstance;
	static final Logger LOGGER = Logger.getLogger(ExecutionContextSnapshot.class);
	
	public ExecutionContextSnapshot(org.jbpm.graph.exe.ExecutionContext executionContext) 
	{
		super(executionContext);
		this.node = token.getNode();
		if (node instanceof TaskNode)
		{
			setTask(((TaskNode)node).getTask("undo"));
		}
		// The copy is built while holding the live context's monitor. Each attempt is followed by
		// a 10 ms sleep, and the loop stops once contextInstance is set or after five tries.
		synchronized (executionContext.getContextInstance()) {
			int retry = 0;
			while(null == contextInstance && retry++ < 5) {
				contextInstance = new ImmutableContextInstance(executionContext.getContextInstance());
				try {
					Thread.sleep(10);
				} catch (InterruptedException ignore) {}
			}
		}
	}
	
	public Node getNode() 
	{
		return node;
	}

	/**
	 * Holds private copies of the variable maps taken at construction; every read is answered from
	 * those copies.
	 */
	private final class ImmutableContextInstance extends  ContextInstance {
		private static final long serialVersionUID = 1L;
		private Map<?, ?> variables = Collections.emptyMap();
		private Map<?, ?> transientVariables = Collections.emptyMap();
		
		ImmutableContextInstance(ContextInstance instance) {
			WorkflowProcess process  = (WorkflowProcess)instance.getProcessInstance();
			// The process lock covers both copies and is freed in the finally block even if
			// copying throws.
			process.lock();
			try {
				// shouldCopy checks the token's node at this moment, not the stored node field.
				if(instance.getVariables(token) != null && shouldCopy()) {
					variables = new HashMap<Object, Object>(instance.getVariables(token));
				}
				
				if(instance.getTransientVariables() != null && shouldCopy()) {
					transientVariables = copyTransientVariables(instance);
				}
			}finally {
				process.unlock();
			}
		}
		
		public Map<?, ?> getTransientVariables() {
			return transientVariables;
		}
		
		public Object getTransientVariable(String name) {
			return transientVariables.get(name);
	        
		}

		public Object getVariable(String name)
	    {
	        return variables.get(name);
	    }

	    /**
	     * Only the snapshot's own token is accepted; any other token raises a RuntimeException.
	     */
	    public Object getVariable(String name, Token token)
	    {
			if(token != ExecutionContextSnapshot.this.token){
	    		throw new RuntimeException();
	    	}
	        return getVariable(name);
	    }

	    /**
	     * The token argument is ignored and the single copied map is returned.
	     */
	    public Map<?, ?> getVariables(Token token)
	    {
	        return variables;
	    }

		/**
		 * This and the mutators below are deliberately empty, which keeps the copied maps
		 * unchanged.
		 */
		public void createVariable(String name, Object value)
	    {}

	    public void createVariable(String name, Object value, Token token)
	    {}

	    public void addVariables(Map variables)
	    {}

	    public void addVariables(Map variables, Token token)
	    {}

	    public void setVariable(String name, Object value)
	    {}

	    public void setVariable(String name, Object value, Token token)
	    {}

	    public void deleteVariable(String name)
	    {}

	    public void deleteVariable(String name, Token token)
	    {}

	    public void setTransientVariable(String name, Object value)
	    {}

	    public void setTransientVariables(Map transientVariables)
	    {}

	    public void deleteTransientVariable(String name)
	    {}	    
	    
	    private boolean shouldCopy(){
	    	return token.getNode() instanceof TaskNode;
	    }
	    
	    /**
	     * Copying is tried twice if a ConcurrentModificationException occurs. After a second
	     * failure it logs a warning and returns an empty map.
	     */
	    private Map<?,?> copyTransientVariables(ContextInstance instance) {
	    	Map<?,?> copy = Collections.emptyMap();
	    	try {
	    		copy = new HashMap<Object, Object>(instance.getTransientVariables());
	    	}catch (ConcurrentModificationException e) {
	    		try {
		    		copy = new HashMap<Object, Object>(instance.getTransientVariables());
		    	}catch (ConcurrentModificationException e1) {
		    		LOGGER.warn(getToken(), e1);
		    	}
	    	}
	    	return copy;
	    }
	}

	
	public ContextInstance getContextInstance() {
		return this.contextInstance;
	}
}
