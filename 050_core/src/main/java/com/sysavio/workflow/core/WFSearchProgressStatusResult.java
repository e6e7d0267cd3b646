/*
 * Sorts process ids by status: ERROR ids go to the error list, ids whose status is in
 * PROGRESS_STATUS go to the in-progress list, and any other status, such as COMPLETED, is dropped.
 */
package com.sysavio.workflow.core;

import com.google.common.collect.Lists;

import java.util.List;

public class WFSearchProgressStatusResult {

    private static final List<ProcessStatus> PROGRESS_STATUS = Lists.newArrayList(ProcessStatus.CREATED,
            ProcessStatus.RUNNING,
            ProcessStatus.PAUSED,
            ProcessStatus.QUEUED,
            ProcessStatus.BUSY,
            ProcessStatus.BRANCHED);

    private List<Long> inProgressWoIds;
    private List<Long> errorWoIds = Lists.newArrayList();

    public WFSearchProgressStatusResult() {
        inProgressWoIds = Lists.newArrayList();
    }

    private boolean isInPorgress(ProcessStatus status) {
        return PROGRESS_STATUS.contains(status);
    }

    public List<Long> getErrorWoIds() {
        return errorWoIds;
    }

    public List<Long> getInProgressWoIds() {
        return inProgressWoIds;
    }

    /**
     * Ids are appended as given, so a repeated call adds a duplicate; the getters return these
     * live lists.
     */
    public void setResult(Long id, ProcessStatus status) {
        if (status == ProcessStatus.ERROR) {
            errorWoIds.add(id);
        } else if (isInPorgress(status)) {
            inProgressWoIds.add(id);
        }
    }
}
