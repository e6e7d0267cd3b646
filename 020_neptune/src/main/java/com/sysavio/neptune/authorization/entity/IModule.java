package com.sysavio.neptune.authorization.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A module: a named grouping of permissions.
 */
public interface IModule extends Serializable {

    /**
     * @return The unique module name.
     */
    public String getName();

    /**
     * @return The display name of the module.
     */
    public String getDisplayName();

    /**
     * @return The permissions of the module, in their declared order.
     */
    public List<IPermission> getPermissions();
}
