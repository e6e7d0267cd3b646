/*
 * Carries the four text fields of one declared message, with a shallow clone and a one-line text
 * form.
 */
package com.sysavio.workflow.pluginmanager.entities;

/**
 * Describes one message that a resource type plugin declares: its name, UID, protocol and
 * description.
 */
public class MessageDescriptor implements WatchPointDescriptor
{
    private static final long serialVersionUID = 2940187302756301482L;
    private String name, uid, protocol, description;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getUID()
    {
        return uid;
    }

    public void setUID(String uid)
    {
        this.uid = uid;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Declares CloneNotSupportedException instead of catching it, so callers must handle it,
     * unlike FailureDescriptor and ResourceGroupDescriptor.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Only strings, so the copy may share them.
        return super.clone();
    }

    @Override
    public String toString()
    {
        // The description is left out of the text form.
        return "Name: " + name + " | UID: " + uid + " | Protocol: " + protocol;
    }
}
