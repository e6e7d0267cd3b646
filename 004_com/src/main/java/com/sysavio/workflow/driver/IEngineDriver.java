/*
 * Combines the driver lifecycle and service contracts with progress tracking access.
 */
package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.service.Service;

public interface IEngineDriver extends IEngineDriverLifecycle, Service {
    IProgressTrackingStrategy getProgressTrackingStrategy();
}
