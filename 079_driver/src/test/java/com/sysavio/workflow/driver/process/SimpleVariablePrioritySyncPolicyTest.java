/*
 * Checks that syncing one process into another of the same work order id and template creates the
 * source's branch token under the target's root token, which had no children.
 */
package com.sysavio.workflow.driver.process;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;

import org.jbpm.graph.node.StartState;
import org.junit.Test;

public class SimpleVariablePrioritySyncPolicyTest {

    private static WorkflowTemplate template() {
        WorkflowTemplate template = new WorkflowTemplate();
        template.setName("branch");
        template.addNode(new StartState("start"));
        return template;
    }

    @Test
    public void branchTokensOfL2ReachAnL1RootTokenWithoutChildren() {
        WorkflowProcess l2 = new WorkflowProcess("wo-1", template(), ProcessPriority.NORMAL);
        // "left|1" is l2's only child token; l1 is built the same way but without it.
        new CustomToken(l2.getRootToken(), "left|1");
        WorkflowProcess l1 = new WorkflowProcess("wo-1", template(), ProcessPriority.NORMAL);

        new SimpleVariablePrioritySyncPolicy().sync(l2, l1);

        // Exactly one child on l1's root shows the branch was copied over once.
        assertEquals(1, l1.getRootToken().getChildTokens().size());
    }
}
