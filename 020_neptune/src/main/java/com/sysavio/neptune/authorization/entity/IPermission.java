package com.sysavio.neptune.authorization.entity;

import java.io.Serializable;

/**
 * A permission of a module, as declared by a module provider or granted to a user.
 */
public interface IPermission extends Serializable {

    /**
     * @return The permission name, unique within its module.
     */
    public String getName();

    /**
     * @return The display name of the permission.
     */
    public String getDisplayName();

    /**
     * @return The name of the module the permission belongs to.
     */
    public String getModuleName();
}
