package com.sysavio.workflow.core.service;

/**
 * Root interface for all services
 * 
 *
 */
public interface Service extends ServiceLifecycle
{
    /**
     * Cache services return their cache name. DistributedLock returns its class name.
     */
    public String getServiceName();
}
