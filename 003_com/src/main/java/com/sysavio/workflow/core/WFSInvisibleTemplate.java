/*
 * A process definition that carries a set of protection keys.
 */
package com.sysavio.workflow.core;

import java.util.HashSet;
import java.util.Set;

import org.jbpm.graph.def.ProcessDefinition;

public class WFSInvisibleTemplate extends ProcessDefinition
{
    private static final long serialVersionUID = 6720097763579601376L;
    /**
     * The HashSet relies on ProtectionKey equality: two keys with the same assigned id collapse to
     * one entry, while unassigned keys stay distinct unless they are the same object.
     */
    private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();

    public Set<ProtectionKey> getProtectionKeys()
    {
        return protectionKeys;
    }

    public void setProtectionKeys(Set<ProtectionKey> protectionKeys)
    {
        this.protectionKeys = protectionKeys;
    }
    
    public void addProtectionKey(ProtectionKey protectionKey)
    {
        protectionKeys.add(protectionKey);
    }
}
