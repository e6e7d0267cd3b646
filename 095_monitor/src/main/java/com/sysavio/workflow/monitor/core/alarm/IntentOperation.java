/*
 * Lists the operations an Intent can name: retry, restart, cancel or a manual task.
 */
package com.sysavio.workflow.monitor.core.alarm;

public enum IntentOperation
{
    Retry,
    Restart,
    Cancel,
    ManualTask
}
