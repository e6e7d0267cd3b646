package com.sysavio.workflow.messageprocessor.locate;

import com.sysavio.workflow.core.AutomaticTaskNode;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.instantiation.Delegation;

/**
 * Abstract implementation of token locator strategy.
 */
public abstract class AbstractTokenLocator implements ITokenLocatorStrategy {
    
    /**
     * Returns node corresponding to token state.
     * <p>
     * Note that the node state is defined by the last nodegroup leaf node.
     * 
     * @return node for given token
     */
    protected Node getNode(Token token) {
        // Inside a NodeGroup the group's last node stands for the token's state, so later checks
        // run against that leaf and not the group. This relies on every super state here being a
        // NodeGroup.
        Node node = token.getNode();
        if (node.getSuperState() != null) {
            return ((NodeGroup)node.getSuperState()).last();
        }
        return node;
    }
    
    /**
     * Returns true if node is AutomaticTaskNode and is described by a 
     * message, this is done by searching for message's UID inside the node
     * configuration.
     */
    protected boolean needsMessage(Node node, WorkflowMessage message) {
        // Only automatic task nodes can wait for a message. Any other node type reports false.
        if (!(node instanceof AutomaticTaskNode)) {
            return false;
        }
        Action action = node.getAction();
        if (action == null) {
            return false;
        }
        Delegation delegate = node.getAction().getActionDelegation(); 
        if (delegate == null) {
            return false; 
        }
        String configuration = delegate.getConfiguration();
        // This is a plain substring test on the raw configuration text. The node needs the message
        // if its UID string appears anywhere in it.
        return configuration != null && configuration.contains(message.getMessageUID().toString());          
    }
}
