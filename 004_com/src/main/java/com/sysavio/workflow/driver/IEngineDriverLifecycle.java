/*
 * Lifecycle hooks that EngineDriver implements: init, then postInit, then destroy.
 */
package com.sysavio.workflow.driver;

public interface IEngineDriverLifecycle {

    void init();
    void postInit();
    void destroy();
}
