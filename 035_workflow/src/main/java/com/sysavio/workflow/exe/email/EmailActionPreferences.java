package com.sysavio.workflow.exe.email;

/**
 * Provides keys for user preference properties related to email actions.
 */

public final class EmailActionPreferences
{
    /**
     * Constant for key defining whether queued task email notification needs to be sent to a resource.
     * Default value is treated as <code>true</code> if preference key is not found.
     */
    public static final String EMAIL_FOR_QUEUED_TASK = "sendQueuedTaskNotification";
    /**
     * Constant for key defining whether assigned task email notification needs to be sent to a resource.
     */
    public static final String EMAIL_FOR_ASSIGNED_TASK = "sendAssignedTaskNotification";

    /**
     * Private constructor.
     */
    private EmailActionPreferences()
    {

    }
}
