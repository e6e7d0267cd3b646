package com.sysavio.neptune.authorization.service;

import com.sysavio.neptune.realm.persist.Module;

import java.util.List;

import javax.ejb.Local;

/**
 * Read access to the persisted security modules.
 */
@Local
public interface IModuleManager {

    /**
     * @return All modules, ordered by display name.
     */
    public List<Module> getModules();

    /**
     * @param moduleId The module id.
     * @return The module or null if none has the id.
     */
    public Module getModule(Long moduleId);

    /**
     * @param name The module name.
     * @return The module or null if none has the name.
     */
    public Module getModule(String name);
}
