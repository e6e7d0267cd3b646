/*
 * Applies the state of one process copy to another copy in place, in this order: priority, all
 * context variables, then the root token's status and requested status. The target keeps its
 * identity, so code already holding it sees the new values.
 */
package com.sysavio.workflow.driver.process;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * From L2 cache to L1 cache: the L2 object is deserialized from an FST byte array, so the objects between them are
 * not the same. So we need to update priority, variables and root token status by listening to L2 cache update events.
 *
 */
public class SimpleVariablePrioritySyncPolicy implements IProcessLocalCacheSyncPolicy{

    private static final Logger LOGGER = Logger.getLogger(SimpleVariablePrioritySyncPolicy.class);

    @Override
    public void sync(WorkflowProcess source, WorkflowProcess target) {
        syncPriority(source, target);
        syncVariables(source, target);
        syncStatus(source, target);
        syncSubProcesses(source, target);
    }

    /**
     * Both processes must have a root token. Only status fields that differ are written.
     */
    private void syncStatus(WorkflowProcess source, WorkflowProcess target) {
        CustomToken l2RootToken = source.getRootToken();
        CustomToken l1RootToken = target.getRootToken();
        if (l2RootToken.getStatus() != l1RootToken.getStatus()) {
            l1RootToken.setStatus(l2RootToken.getStatus());
        }
        if (l2RootToken.getRequestedStatus() != l1RootToken.getRequestedStatus()) {
            l1RootToken.setRequestedStatus(l2RootToken.getRequestedStatus());
        }
    }

    private void syncSubProcesses(WorkflowProcess source, WorkflowProcess target) {

    }

    /**
     * Variables that exist only in the target are dropped, because the target map is cleared
     * first. For example, target {a, b} and source {b, c} end as {b, c}, holding the source's
     * values.
     */
    private void syncVariables(WorkflowProcess source, WorkflowProcess target) {

        Map targetVariables = target.getContextInstance().getVariables();
        // A null target map is simply not cleared; copying still goes through setVariable below.
        if(targetVariables != null) {
            targetVariables.clear();
        }

        Map sourceVariables = source.getContextInstance().getVariables();
        // With a null source map the target is left empty, since it was already cleared.
        if(sourceVariables != null) {
            Iterator iterator = sourceVariables.keySet().iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                Object variable = sourceVariables.get(key);
                LOGGER.debug("copy " + key + ": " + variable + " to L1 cache Object");
                // Each key is cast to String, so a source map with non-String keys fails here with
                // ClassCastException.
                target.getContextInstance().setVariable((String)key, variable);
            }
        }
    }

    /**
     * Writes the target's priority only when it differs from the source's.
     */
    private void syncPriority(WorkflowProcess source, WorkflowProcess target) {
        if (source.getPriority() != target.getPriority()) {
            target.setPriority(source.getPriority());
        }
    }

}
