package com.sysavio.workflow.core;

import java.util.Map;

import org.jbpm.context.exe.ContextInstance;

/**
 * Context instance of the engine's processes. The transient variables are read and written by
 * several threads at once, so they are kept in a concurrent map that also holds null values.
 */
public class ExtendedContextInstance extends ContextInstance {

    private static final long serialVersionUID = 1L;

    public ExtendedContextInstance() {
        transientVariables = new VariableHashMap();
    }

    @Override
    public void setTransientVariables(Map transientVariables) {
        VariableHashMap variables = new VariableHashMap();
        if (transientVariables != null) {
            for (Object entry : transientVariables.entrySet()) {
                Map.Entry<?, ?> variable = (Map.Entry<?, ?>) entry;
                variables.put((String) variable.getKey(), variable.getValue());
            }
        }
        this.transientVariables = variables;
    }
}
