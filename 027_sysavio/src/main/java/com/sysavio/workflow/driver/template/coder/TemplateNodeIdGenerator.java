/*
 * Node visitor that gives every node without a positive id the next value of a per-instance
 * counter. It writes the protected id field by reflection.
 */
package com.sysavio.workflow.driver.template.coder;

import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.util.Reflection;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;

/**
 * Assigns sequential ids to template nodes that have no id yet.
 *
 */
public class TemplateNodeIdGenerator implements NodeVisitor {
    private static final Logger LOGGER = Logger
            .getLogger(TemplateNodeIdGenerator.class);
    private long id;

    @Override
    public void visit(Node node) {
        if (node.getId() > 0)
            return;
        // The counter starts at 0, so the first node gets id 1. Reusing the same generator keeps
        // counting up, for example 1, 2, 3 across nodes.
        id++;
        Reflection.reflectSetProtectedFieldValue(id, node, "id");
        LOGGER.debug("Generate Node Id for Template - "
                + node.getProcessDefinition().getName() + " Node - "
                + node.getName() + " >> " + node.getId());
    }
}
