package com.sysavio.workflow.process.ratelimiter;

import com.sysavio.workflow.core.event.IColleague;

/**
 * Tracks the ids of work orders that hold an execution slot. The rate limiter adds an id when it
 * admits a message and compares the count with the allowed limit, so finished orders must be
 * removed.
 */
public interface IActiveWorkOrderMonitor extends IActiveWorkOrder, IColleague {
    
    /**
     * Add new actived Work Order Id into monitor.
     * 
     * @param workOrderId, work order id
     */
    void addActiveWO(String workOrderId);
    
    /**
     * Check whether a particular Work Order Id is in the monitor.
     * 
     * @param workOrderId work order id
     * @return true if it is in the monitor
     */
    boolean isInMonitor(String workOrderId);
    
    /**
     * When a work order has finished, it won't be actived any more, should remove it from this monitor storage.
     * 
     * @param workOrderId, work order id
     */
    void removeActiveWO(String workOrderId);
    
    /**
     * Get current number of all active Work Order.
     * 
     * @return the number of current active Work Order
     */
    int getActiveWOCount();
    
    
    /**
     * Start the monitor.
     */
    void start();
    
    
    /**
     * Stop the monitor.
     */
    void stop();
    
}
