/*
 * Lifecycle states a work order can be in, from creation to completion.
 */
package com.sysavio.workflow.core;

public enum WorkOrderStatus
{
    CREATED,
    RUNNING,
    ERROR,
    PAUSED,
    QUEUED,
    CANCELLED,
    STOPPED,
    BUSY,
    BRANCH,
    COMPLETED
    
}
