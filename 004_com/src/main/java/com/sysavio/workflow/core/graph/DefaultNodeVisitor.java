/*
 * Node visitor that logs each visited jBPM node's name at info level and does nothing else.
 */
package com.sysavio.workflow.core.graph;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;

public class DefaultNodeVisitor implements NodeVisitor
{
    private static final Logger logger =
            Logger.getLogger(DefaultNodeVisitor.class);
    
    @Override
    public void visit(Node node)
    {
        logger.info(node.getName());
    }
}
