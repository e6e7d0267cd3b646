package com.sysavio.neptune.authorization.service;

import javax.ejb.Local;

/**
 * This is the interface for the module synchronization service.
 */
@Local
public interface IModuleSynchronizer {

    /**
     * Run the synchronization of modules.
     */
    public void synchronize();

}
