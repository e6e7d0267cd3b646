/*
 * A serializable bean with one field per column of a plugin row and no logic beyond its getters
 * and setters. The error message list starts empty, so a row with no failure needs no null check.
 * setErrorMessages replaces that list, and a null passed there is returned as null.
 */
package com.sysavio.workflow.web.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the plugins page: a resource type or resource group plugin with its status and the
 * error messages of a failed one.
 */
public class PluginDTO implements Serializable
{
    private static final long serialVersionUID = -1894125087361203914L;

    /** Id of the resource group the plugin defines, when there is one. */
    private Long id;
    /**
     * The plugin id as text, kept apart from the numeric id of the group.
     */
    private String pluginId;
    private String systemId;
    private String pluginName;
    private String description;
    /**
     * Free text: no set of allowed values is checked here.
     */
    private String status;
    private String errorSummary;
    private List<String> errorMessages = new ArrayList<String>();

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getPluginId()
    {
        return pluginId;
    }

    public void setPluginId(String pluginId)
    {
        this.pluginId = pluginId;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public void setSystemId(String systemId)
    {
        this.systemId = systemId;
    }

    public String getPluginName()
    {
        return pluginName;
    }

    public void setPluginName(String pluginName)
    {
        this.pluginName = pluginName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getErrorSummary()
    {
        return errorSummary;
    }

    public void setErrorSummary(String errorSummary)
    {
        this.errorSummary = errorSummary;
    }

    public List<String> getErrorMessages()
    {
        // Returns the stored list itself, so changes made through it show in this row.
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages)
    {
        this.errorMessages = errorMessages;
    }
}
