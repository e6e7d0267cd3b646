/*
 * Accumulates a trace of visited nodes, appending each node's name and its super-state's string
 * form; getPath returns all appended text.
 */
package com.sysavio.workflow.migration.util;

import com.sysavio.workflow.core.graph.NodeVisitor;

import org.jbpm.graph.def.Node;

public final class NodePath implements NodeVisitor {
   
    StringBuilder path = new StringBuilder();

    @Override
    public void visit(Node node) {
        path.append(">> node:"+node.getName()+" superState:"+node.getSuperState());
    }
    
    public String getPath() {
        return path.toString();
    }


}
