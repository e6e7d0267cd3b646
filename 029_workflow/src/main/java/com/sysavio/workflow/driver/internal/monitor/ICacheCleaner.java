/*
 * Lifecycle for a background cache cleaner: start begins the periodic cleaning and stop ends it.
 */
package com.sysavio.workflow.driver.internal.monitor;

public interface ICacheCleaner {

    void start();

    void stop();
}
