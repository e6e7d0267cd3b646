package com.sysavio.workflow.auth;

/**
 * IAuthorizationManagerLifecycle is the interface that provides life-cycle
 * related method access for an {@link IAuthorizationManager} instance.
 *
 */
public interface IAuthorizationManagerLifecycle {
    /**
     * Initializes the {@link IAuthorizationManager} instance 
     */
    public void init();

    /**
     * Performs destruction upon the {@link IAuthorizationManager} instance.
     */
    public void destroy();
}
