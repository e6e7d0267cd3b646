package com.sysavio.workflow.core;

import org.jbpm.graph.action.Script;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * A delegation used to keep non-functional data.
 *
 * The delegation does nothing when executed.
 */
public class GraphElementAnnotation extends Script {

    private static final long serialVersionUID = -3648689773679125159L;

    protected GraphElementAnnotation() {
    }

    public GraphElementAnnotation(String annotation) {
        // Prefix the annotation to build the delegation name
        setName("annotation-" + annotation);
        // The annotation text is kept as the script expression, which getAnnotation reads back;
        // execute never evaluates it.
        setExpression(annotation);
    }

    public String getAnnotation() {
        return getExpression();
    }

    @Override
    public void execute(ExecutionContext context) {
        // Intentional - do nothing, annotations aren't executed
    }
}
