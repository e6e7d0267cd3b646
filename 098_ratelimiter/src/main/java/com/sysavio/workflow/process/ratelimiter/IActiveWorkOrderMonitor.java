package com.sysavio.workflow.process.ratelimiter;

import com.sysavio.workflow.core.event.IColleague;

import java.util.List;

/**
 * Tracks the work orders counted against the concurrency limit. SimpleRateLimiterImpl adds a
 * create id here under its lock each time it admits a non-bypass message, and the id stays counted
 * until removeActiveWO is called.
 */
public interface IActiveWorkOrderMonitor extends IActiveWorkOrder, IColleague {
    /**
     * Add the wo to active work order list
     *
     * @param createId CreateId
     */
    void addActiveWO(String createId);

    /**
     * check the WO is in current Monitor or not
     *
     * @param createId CreateId
     * @return True this WO is in the Monitor, otherwise false
     */
    boolean isInMonitor(String createId);

    /**
     * remove the wo from active work order list
     *
     * @param createId
     */
    void removeActiveWO(String createId);

    /**
     * get the active Work Order count
     *
     * @return
     */
    int getActiveWOCount();

    void start();

    void stop();

    List<String> getActiveWoCreateIdSet();
}
