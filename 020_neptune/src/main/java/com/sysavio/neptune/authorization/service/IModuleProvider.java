package com.sysavio.neptune.authorization.service;

import com.sysavio.neptune.authorization.entity.IModule;

import java.util.Collection;

/**
 * An application component that declares its security modules. Providers are found through
 * java.util.ServiceLoader (META-INF/services/com.sysavio.neptune.authorization.service.IModuleProvider).
 */
public interface IModuleProvider {

    /**
     * @return The modules declared by the component.
     */
    public Collection<IModule> getModules();
}
