package com.sysavio.workflow.pluginmanager.entities;

import java.io.Serializable;

/**
 * A base descriptor for all configuration data processed by the Plugin Manager.
 */
public interface WatchPointDescriptor extends Cloneable, Serializable {
    /**
     * The clone method, declared as public.
     * 
     * @return the instance clone
     * @throws CloneNotSupportedException if clone is not supported.
     */
    Object clone() throws CloneNotSupportedException;
}
