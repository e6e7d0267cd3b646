/*
 * Copies state from one process (L2) onto another (L1), changing only the L1 side and leaving each
 * L2 value as the source. sync runs the steps in a fixed order: priority, context variables,
 * root-token status and requested status, root-token current node, the subprocess step, then child
 * tokens. The priority, status and node steps write only when the two sides differ. Variables and
 * child tokens are cleared on L1 and rebuilt from L2. After the child-token step, the L1 root's
 * children map holds the same token objects as L2, not copies.
 */
package com.sysavio.workflow.driver.process;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

public class SimpleVariablePrioritySyncPolicy implements IProcessLocalCacheSyncPolicy
{
    private static final Logger LOGGER = Logger.getLogger(SimpleVariablePrioritySyncPolicy.class);

    @Override
    public void sync(WorkflowProcess l2Process, WorkflowProcess l1Process)
    {
        syncPriority(l2Process, l1Process);
        syncVariables(l2Process, l1Process);

        syncStatus(l2Process, l1Process);
        syncCurrentNodeForRootToken(l2Process, l1Process);
        syncSubProcesses(l2Process, l1Process);
        syncBranchToken(l2Process, l1Process);
    }

    @SuppressWarnings("deprecation")
    private void syncStatus(WorkflowProcess l2Process, WorkflowProcess l1Process) {

        CustomToken l2P = l2Process.getRootToken();
        CustomToken l1P = l1Process.getRootToken();

        // Each field is written only when the two sides differ, so an L1 value that already
        // matches is left as is.
        if (l2P.getStatus() != l1P.getStatus()) {
            l1P.setStatus(l2P.getStatus());
        }

        if (l2P.getRequestedStatus() != l1P.getRequestedStatus()) {
            l1P.setRequestedStatus(l2P.getRequestedStatus());
        }
    }

    private void syncCurrentNodeForRootToken(WorkflowProcess l2Process, WorkflowProcess l1Process) {
        CustomToken l2P = l2Process.getRootToken();
        CustomToken l1P = l1Process.getRootToken();

        LOGGER.debug("L2 current node name: " + l2P.getCurrentNode().getName() + ", node class: " + l2P.getCurrentNode().getClass());
        LOGGER.debug("L1 current node name: " + l1P.getCurrentNode().getName() + ", node class: " + l1P.getCurrentNode().getClass());

        // Nodes are matched by name, not identity, so an L1 node with the same name as the L2 node
        // is kept even if it is a different object.
        if (!l2P.getCurrentNode().getName().equals(l1P.getCurrentNode().getName())) {
            l1P.setNode(l2P.getCurrentNode());
        }
    }

    private void syncBranchToken(WorkflowProcess l2Process, WorkflowProcess l1Process) {

        Collection<CustomToken> l2ChildTokens = l2Process.getRootToken().getChildTokens();
        Map<String, Token> l1ChildTokens = l1Process.getRootToken().getChildren();

        // A null children map is replaced by a new map attached to the L1 root, so the rebuild
        // below always has a target.
        if (l1ChildTokens == null) {
            l1ChildTokens = new HashMap<String, Token>();
            l1Process.getRootToken().setChildren(l1ChildTokens);
        }

        // Nothing to do when neither side has child tokens.
        if (l2ChildTokens.isEmpty() && l1ChildTokens.isEmpty() ) {
            return;
        }

        // Clearing first makes L1's children exactly L2's, so an L1 child with no L2 counterpart
        // is dropped.
        l1ChildTokens.clear();

        // Rebuild the children map in localnode
        for (CustomToken l2Child : l2ChildTokens){
            LOGGER.debug("add l2Child : " + l2Child + " into l1ChildTokens");
            // Children are keyed by name, so if two L2 children share a name the later one in
            // iteration order overwrites the earlier.
            l1ChildTokens.put(l2Child.getName(), l2Child);
        }
    }

    private void syncSubProcesses(WorkflowProcess l2Process, WorkflowProcess l1Process)
    {

    }

    private void syncVariables(WorkflowProcess l2Process, WorkflowProcess l1Process)
    {
        // Clearing first drops any L1 variable that L2 lacks; if the L2 map is null, L1 is left
        // with no variables.
        Map l1Map = l1Process.getContextInstance().getVariables();
        if (l1Map != null)
        {
            l1Map.clear();
        }

        Map l2Map = l2Process.getContextInstance().getVariables();
        if (l2Map != null)
        {
            Object value;
            for (Object key : l2Map.keySet())
            {
                value = l2Map.get(key);
                LOGGER.debug("copy " + key + ": " + value + " to L1 cache Object");
                // Keys are cast to String, so a non-String key in the L2 map raises
                // ClassCastException and stops the copy partway.
                l1Process.getContextInstance().setVariable((String)key, value);
            }
        }
    }

    private void syncPriority(WorkflowProcess l2Process, WorkflowProcess l1Process)
    {
        if (l2Process.getPriority() != l1Process.getPriority())
        {
            l1Process.setPriority(l2Process.getPriority());
        }
    }

}
