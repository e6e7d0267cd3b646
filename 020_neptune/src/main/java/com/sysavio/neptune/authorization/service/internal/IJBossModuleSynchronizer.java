package com.sysavio.neptune.authorization.service.internal;

import com.sysavio.neptune.authorization.service.IModuleSynchronizer;

/**
 * The service that runs the module synchronization when it is started.
 */
public interface IJBossModuleSynchronizer extends IModuleSynchronizer {

    public void start() throws Exception;
}
