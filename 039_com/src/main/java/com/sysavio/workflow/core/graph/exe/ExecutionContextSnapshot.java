/*
 * Freezes an execution context so it can be read later without change. The node is captured once
 * at construction. When the token sits on a TaskNode, the task named undo is selected, and the
 * variables and transient variables are copied into new maps. getContextInstance returns that
 * copy, and every write method of the inner context instance does nothing. Later changes to the
 * live process therefore do not show, and the snapshot cannot change the process.
 */
package com.sysavio.workflow.core.graph.exe;

import com.sysavio.workflow.core.VariableHashMap;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.TaskNode;

public class ExecutionContextSnapshot extends ExecutionContext {

    protected Node node;
    protected ContextInstance contextInstance;
    final static Logger LOGGER = Logger.getLogger(ExecutionContextSnapshot.class);

	public ExecutionContextSnapshot(org.jbpm.graph.exe.ExecutionContext other) {
		super(other);
		// Captured once, so later moves of the token do not change what getNode returns.
		node = token.getNode();
		if(node instanceof TaskNode) 
			setTask(((TaskNode)node).getTask("undo"));
		// Must come after super(other) has set token, because the inner constructor reads token
		// through the outer instance.
		contextInstance = new ImmutableContextInstance(other.getContextInstance());
	}

    @Override
	public Node getNode() {
		return node;
	}
	
    @Override
    public ContextInstance getContextInstance() {
        return contextInstance;
    }

    private final class ImmutableContextInstance extends ContextInstance {

        private static final long serialVersionUID = 1L;
        
        /**
         * These stay empty when the token is not on a TaskNode, so variable reads then return null
         * and the maps are empty.
         */
        private Map<?, ?> variables = Collections.EMPTY_MAP;
        private Map<?, ?> transientVariables = Collections.EMPTY_MAP;
        
        ImmutableContextInstance(ContextInstance instance) {

            // Variables are copied only when the token is at a task node
            if(instance.getVariables(token) != null){
                // The node check repeats inside each null check, so both maps are copied only
                // together with a TaskNode.
                if(shouldCopy()){
                    variables = new VariableHashMap((Map)instance.getVariables(token));
                }
            }
            
            if(instance.getTransientVariables() != null){
                if(shouldCopy()){
                    transientVariables = new VariableHashMap((Map) instance.getTransientVariables());
                }
            }
            
        }

        @Override
        public Map<?,?> getTransientVariables() {
            return this.transientVariables;
        }

        public Object getTransientVariable(String name) {
            return this.transientVariables.get(name);
        }

        @Override
        public Object getVariable(String name) {
            return this.variables.get(name);
        }

        public Object getVariable(String name, Token token) {
            // Only the snapshot's own token is accepted; any other token throws.
            if (token != ExecutionContextSnapshot.this.token) {
                throw new RuntimeException();
            }
            return getVariable(name);
        }

        @Override
        public Map<?,?> getVariables(Token token) {
            return this.variables;
        }

        /**
         * This and the mutators below have empty bodies, so the copied maps never change after
         * construction.
         */
        public void createVariable(String name, Object value) { }

        public void createVariable(String name, Object value, Token token) { }

        public void addVariables(Map variables) { }

        public void addVariables(Map variables, Token token) { }

        @Override
        public void setVariable(String name, Object value) { }

        @Override
        public void setVariable(String name, Object value, Token token) { }

        @Override
        public void deleteVariable(String name) { }

        public void deleteVariable(String name, Token token) { }

        @Override
        public void setTransientVariable(String name, Object value) { }

        public void setTransientVariables(Map transientVariables) { }

        public void deleteTransientVariable(String name) { }

        /**
         * true if the node being snapshotted is a TaskNode; otherwise false 
         */
        private boolean shouldCopy(){
            return token.getNode() instanceof TaskNode;   
        }
    }
	
}
