/*
 * Lists the statuses a workflow process can take; each helper builds a new mutable list per call,
 * active being CREATED, RUNNING and BUSY, stop being COMPLETED, CANCELLED and PAUSED.
 */
package com.sysavio.workflow.core;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The status of a workflow process.
 *
 */
public enum ProcessStatus {
    CREATED,
    RUNNING,
    ERROR,
    PAUSED,
    QUEUED,
    CANCELLED,
    COMPLETED,
    BUSY,
    BRANCHED,
    ARCHIVED,
    ALL,
    ACTIVE,
    UNHANDLED;

    public static List<ProcessStatus> getActiveSet() {
        return Lists.newArrayList(ProcessStatus.CREATED, ProcessStatus.RUNNING, ProcessStatus.BUSY);
    }

    public static List<ProcessStatus> getStopStatusSet() {
        return Lists.newArrayList(ProcessStatus.COMPLETED, ProcessStatus.CANCELLED, ProcessStatus.PAUSED);
    }
}
