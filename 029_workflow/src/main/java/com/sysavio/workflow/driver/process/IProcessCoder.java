/*
 * Converts a workflow process to a byte array and back again.
 */
package com.sysavio.workflow.driver.process;

import com.sysavio.workflow.core.WorkflowProcess;

public interface IProcessCoder {

    byte[] encode(WorkflowProcess process);

    WorkflowProcess decode(byte[] data);

}
