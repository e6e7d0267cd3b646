/*
 * Copies state from a source workflow process into an existing target process.
 */
package com.sysavio.workflow.driver.process;

import com.sysavio.workflow.core.WorkflowProcess;

public interface IProcessLocalCacheSyncPolicy {
    void sync(WorkflowProcess source, WorkflowProcess target);
}
