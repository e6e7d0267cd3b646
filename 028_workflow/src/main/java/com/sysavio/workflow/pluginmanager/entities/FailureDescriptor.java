/*
 * Holds what is known about one failed plugin extension: the ids that locate it, a summary, a
 * create date and a list of error messages, so it can be reported and copied. Messages collect in
 * one list through the constructor and the add methods. clone gives the copy a list of its own,
 * while all other fields stay shared with the original.
 */
package com.sysavio.workflow.pluginmanager.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Describes a plugin, resource type or resource group that failed to load, was not accepted or is
 * missing, with the messages that tell why.
 */
public class FailureDescriptor implements WatchPointDescriptor
{
    private static final long serialVersionUID = -7206314498862361530L;
    private String id, name;
    private String pluginId, extensionId;
    private String summaryMessage;
    private Date createDate;
    /**
     * Starts empty, so a descriptor made with either constructor can take messages at once.
     */
    private List<String> errorMessages = new ArrayList<String>();

    public FailureDescriptor()
    {
    }

    /**
     * @param messages the error messages of the failure
     */
    public FailureDescriptor(Collection<String> messages)
    {
        // A null collection adds nothing and leaves the list empty.
        addErrorMessages(messages);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPluginId()
    {
        return pluginId;
    }

    public void setPluginId(String pluginId)
    {
        this.pluginId = pluginId;
    }

    public String getExtensionId()
    {
        return extensionId;
    }

    public void setExtensionId(String extensionId)
    {
        this.extensionId = extensionId;
    }

    public String getSummaryMessage()
    {
        return summaryMessage;
    }

    public void setSummaryMessage(String summaryMessage)
    {
        this.summaryMessage = summaryMessage;
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate(Date createDate)
    {
        this.createDate = createDate;
    }

    public List<String> getErrorMessages()
    {
        // Returns the list itself, so a caller that adds to it changes this descriptor.
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages)
    {
        // Replaces the list outright. After a null here, addErrorMessage and a non-null
        // addErrorMessages throw NullPointerException.
        this.errorMessages = errorMessages;
    }

    public void addErrorMessage(String message)
    {
        errorMessages.add(message);
    }

    public void addErrorMessages(Collection<String> messages)
    {
        if (messages != null)
        {
            errorMessages.addAll(messages);
        }
    }

    @Override
    public Object clone()
    {
        FailureDescriptor obj = null;
        try
        {
            obj = (FailureDescriptor) super.clone();
            // The copy gets its own message list.
            obj.errorMessages = new ArrayList<String>(errorMessages);
        }
        catch (CloneNotSupportedException ex)
        {
        }
        // Null only if super.clone throws, since the catch above is empty.
        return obj;
    }

    @Override
    public String toString()
    {
        // Leaves out the summary message and create date. The list prints in its own bracketed
        // form, for example [a, b].
        return "Plugin ID: " + pluginId + " | Extension ID: " + extensionId + " | Name: " + name
            + " | ID: " + id + " | Messages: " + errorMessages;
    }
}
