package com.sysavio.workflow.plugins.directv.templateselectors;

import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.auth.ProtectionKey;
import com.sysavio.workflow.core.service.ServiceRegistry;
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

/**
 * Selects a template keyed by the message UID and the name of the protection key
 * of the first resource group of the message's source resource.
 */
public class SourceURLSelector extends AbstractTemplateSelector {

    private static Logger logger = Logger.getLogger(SourceURLSelector.class);

    /**
     * Selects a template to use based on the source URL of the input asset.
     * @param message The WorkflowMessage contains the metadata fields
     * @return List containing the selected template key and all message parameters for the template.
     */
    @Override
    public List<SelectorOutput> selectTemplates(WorkflowMessage message) throws TemplateSelectionException {
        // The source's string form must equal the connection string registered for the resource
        // exactly, or the lookup finds nothing.
        String resourceConnStr = message.getSource().toString();
        logger.debug("Resource Connection String: " + resourceConnStr);

        Resource resource = ServiceRegistry.getDefault().lookup(ResourceManager.class).getResourceByConnectionString(resourceConnStr);
        if (resource == null) {
            throw new TemplateSelectionException("No resource exists for " + resourceConnStr);
        }

        Set<ResourceGroup> resourceGroups = resource.getResourceGroups();
        if ((resourceGroups == null) || (resourceGroups.isEmpty())) {
            String errMsg = "No resource groups associated with resource: " + resource.getName();
            logger.error(errMsg);
            throw new TemplateSelectionException(errMsg);
        }

        Iterator<ResourceGroup> rgIter = resourceGroups.iterator();
        // Only the first group from the iterator is used. A Set does not define iteration order,
        // so with several groups the code here does not fix which one decides the template.
        ResourceGroup resourceGroup = rgIter.next();

        int protectionKeyId = resourceGroup.getProtectionKeyId();

        // A protection key id with no matching key fails selection rather than falling back to a
        // default template.
        ProtectionKey protectionKey = AuthorizationManager.getInstance().getProtectionKey(protectionKeyId);
        if (protectionKey == null) {
            String errMsg = "No protection key found for protection key id: " + protectionKeyId;
            logger.error(errMsg);
            throw new TemplateSelectionException(errMsg);
        }

        String protectionKeyName = protectionKey.getName();
        logger.debug("Protection Key associated with resource: " + resource.getName() +
                     " is: " + protectionKeyName);

        // The key joins the message UID and the protection key name with an underscore, so UID
        // "42" and key "Gold" give "42_Gold". A template must exist under exactly that name.
        SelectorOutput so = new SelectorOutput(
            message.getMessageUID().getUID() + "_" + protectionKeyName, getAllParamsFromMessage(message));
        
        List<SelectorOutput> soList = new ArrayList<SelectorOutput>();
        soList.add(so);

        return soList;
    }

}
