/*
 * Chooses a template by where a message came from. The string form of the message source is looked
 * up as a resource connection string, and the first resource group of that resource gives a
 * protection key. The key name is joined to the message UID to form the selection key. If any link
 * is missing (no resource, no groups or no protection key), selection ends in a
 * TemplateSelectionException. The result is a one-element list carrying all message parameters as
 * template variables.
 */
package com.sysavio.workflow.plugins.directv.templateselectors;

import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.core.ProtectionKey;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.messageprocessor.templateselector.AbstractTemplateSelector;
import com.sysavio.workflow.messageprocessor.templateselector.SelectorOutput;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectionException;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SourceURLSelector extends AbstractTemplateSelector {
    private static Logger logger = Logger.getLogger(SourceURLSelector.class);
    
    public SourceURLSelector() {
    }

    public List<SelectorOutput> selectTemplates(WorkflowMessage message)
            throws TemplateSelectionException {
        
        // Retrieve source connection string
        String resourceConnStr = message.getSource().toString();
        logger.debug("Resource Connection String: " + resourceConnStr);
        
        // Retrieve resource based on connection string
        Resource resource = ResourceManager.getInstance().getResourceByConnectionString(resourceConnStr);
        
        // A source that matches no configured resource stops selection here.
        if (resource == null) {
            throw new TemplateSelectionException("No resource exists for " + resourceConnStr);
        }
        
        // Retrieve associated resource group
        Set<ResourceGroup> resourceGroups = resource.getResourceGroups();
        
        // A null group set and an empty one are treated alike, since a protection key can only be
        // reached through a group.
        if ((resourceGroups == null) || resourceGroups.isEmpty()) {
            String errMsg = "No resource groups associated with resource: " + resource.getName();
            logger.error(errMsg);
            throw new TemplateSelectionException(errMsg);
        } else {
            // With several groups, the one used is whichever the set's iterator yields first, so
            // the choice depends on that set's ordering.
            Iterator<ResourceGroup> rgIter = resourceGroups.iterator();
            
            // Just take the first one
            ResourceGroup resourceGroup = rgIter.next();
            
            int protectionKeyID = resourceGroup.getProtectionKeyId();
            // The key is looked up by ID through the AuthorizationManager singleton; a null result
            // means no key exists for that ID.
            ProtectionKey protectionKey = AuthorizationManager.getInstance().getProtectionKey(protectionKeyID);
            
            if (protectionKey == null) {
                String errMsg = "No protection key found for protection key id: " + protectionKeyID;
                logger.error(errMsg);
                throw new TemplateSelectionException(errMsg);
            }
            
            // Example: if the message UID is 42 and the key name is Gold, the selection key built
            // below is 42_Gold.
            String protectionKeyName = protectionKey.getName();
            
            logger.debug("Protection Key associated with resource: " + resource.getName() + " is: " +
                    protectionKeyName);
            
            // Workflow selection key is MessageUID_ProtectionKeyName
            SelectorOutput so = new SelectorOutput(message.getMessageUID().getUID() + "_" + protectionKeyName, getAllParamsFromMessage(message));
            List<SelectorOutput> soList = new ArrayList<SelectorOutput>();
            soList.add(so);
            return soList;
        }
    }

}
