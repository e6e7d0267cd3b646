/*
 * Builds an event asking to acquire a resource, taken as a snapshot of the calling token. The
 * constructor copies the token's protection keys and builds a consumer key from the token, its
 * process, the resource group and the allocation key. Listeners then read both through the
 * getters.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Acquire Resource event. 
 *
 */
public class AcquireResourceEvent extends ResourceManagementEvent implements IResourceConsumerAware {

    private static final long serialVersionUID = -6093683125276185415L;
    
    private Set<ProtectionKey> protectionKeys;
    
    private ResourceConsumerKey key;
    
    /**
     * Creates an AcquireResourceEvent.
     * @param source Event source.
     * @param token Calling token.
     * @param resourceGroupId Resource group id.
     * @param allocationKey Allocation key.
     */
    public AcquireResourceEvent(Object source, CustomToken token, Long resourceGroupId, 
            String allocationKey) 
    {
        super(source);
        
        // A token with no protection keys gives an empty set from Collections.emptySet(), which
        // throws on any add.
        if (token.getProtectionKeys() == null) {
            this.protectionKeys = Collections.emptySet();
        } else {
            Set<ProtectionKey> protectionKeysCopy = new HashSet<>();
            for (ProtectionKey protectionKey : token.getProtectionKeys()) {
                // Each key is rebuilt from only its id and name, so the event holds no references
                // to the token's own key objects.
                ProtectionKey protectionKeyCopy = new ProtectionKey();
                protectionKeyCopy.setId(protectionKey.getId());
                protectionKeyCopy.setName(protectionKey.getName());
                protectionKeysCopy.add(protectionKeyCopy);
            }

            this.protectionKeys = protectionKeysCopy;
        }
        
        final WorkflowProcess process = token.getProcessInstance();
        // The token must have a process instance, or this dereference throws NullPointerException;
        // the process priority goes into the key.
        key = new ResourceConsumerKey(token.getId(), process.getId(), resourceGroupId, 
                allocationKey, process.getPriority());
    }
    
    /**
     * Getter for protection keys.
     * @return Protection keys attached to token.
     */
    public Set<ProtectionKey> getProtectionKeys() {
        return this.protectionKeys;
    }
    
    @Override
    public ResourceConsumerKey getResourceConsumerKey() {
        return this.key;
    }

    @Override
    public String toString() {
        return key + ", event ACQUIRE_RESOURCE";
    }
}
