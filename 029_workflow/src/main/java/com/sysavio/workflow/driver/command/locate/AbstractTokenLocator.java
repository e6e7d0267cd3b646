/*
 * Shared helpers for token locators: checking a node's expected message UID against an incoming
 * message, and finding the node that a token effectively stands at.
 */
package com.sysavio.workflow.driver.command.locate;

import com.sysavio.workflow.core.AutomaticTaskNode;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.exe.Token;

public abstract class AbstractTokenLocator implements ITokenLocatorStrategy {

    protected boolean matchUID(Node node, WorkflowMessage message) {

        // Any node other than an AutomaticTaskNode accepts every message. For an
        // AutomaticTaskNode, the message UID must equal the node's configured message, so a null
        // configured value never matches.
        if (node instanceof AutomaticTaskNode == false) {
            return true;
        }

        String uid = AutomaticTaskNode.class.cast(node).getMessage();

        return message.getMessageUID().getUID().equals(uid);
    }

    /**
     * Find node of token. If token is in NodeGroupe, then get last node.
     *
     * @param token The token.
     *
     * @return Node.
     */
    protected Node getNode(Token token) {

        Node node = token.getNode();
        Node o = node;
        // Climbs the super-state chain and stops at the first enclosing NodeGroup, returning that
        // group's last node. If no group encloses the token, the token's own node is returned.
        while (o.getSuperState() instanceof SuperState) {
            o = o.getSuperState();

            if (o instanceof NodeGroup) {
                return NodeGroup.class.cast(o).last();
            }
        }
        return node;
    }
}
