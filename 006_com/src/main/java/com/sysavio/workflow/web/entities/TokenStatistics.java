package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.core.ProcessStatus;

import java.io.Serializable;

/**
 * One row of the dashboard's branch statistics: a process status and how many branches
 * (tokens) are in it.
 */
public class TokenStatistics implements Serializable {

    private static final long serialVersionUID = 1L;

    private ProcessStatus status;
    private int count;

    public TokenStatistics(ProcessStatus status, int count) {
        this.status = status;
        this.count = count;
    }

    public ProcessStatus getStatus() {
        return status;
    }

    public int getCount() {
        return count;
    }
}
