/*
 * Validates plugin descriptors against existing resource types and groups, and merges descriptor
 * values into new or existing entities for the change handler to save. Types are never rejected: a
 * changed connection or heartbeat connection type is only logged. Groups are rejected when no type
 * descriptor exists for their system id, when an existing group's type would change, or, if the
 * group has resources, when its access level or functional type would change. Rejections are
 * reported to the plugin manager with their messages and become false or null results.
 */
package com.sysavio.workflow.resourcemanager.internal.plugin;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IAuthorizationManager;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.ManagementDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

public class PluginDescriptorMergeService extends ResourceManagementService implements IPluginDescriptorMergeService {

	private static final Logger LOGGER = Logger.getLogger(PluginDescriptorMergeService.class);
	
	@Override
	public ResourceType mergeResourceType(ResourceTypeDescriptor descriptor, ResourceType resourceType) {
		
		// Called for its warnings only; it returns true in every case.
		validateResourceTypeDescriptor(descriptor, resourceType);		
		boolean create = (resourceType == null);
		
		// An existing type is modified in place, so the caller's object is the one returned.
		ResourceType result = create ? new ResourceType() : resourceType;
		
		result.setName(descriptor.getName());
		result.setSystemId(descriptor.getSystemId());

		// Set only for a new type; merging into an existing type clears the flag.
		result.setSendCreatedEvent(create);
		
		result.setConnectionType(descriptor.getManagement().getConnectionType());
		result.setHeartbeatConnectionType(descriptor.getManagement().getHeartbeatConnectionType());
		
		// A descriptor reached here means the plugin is present, so the missing flag is cleared
		// and the licence flag is inverted into notLicensed.
		result.setNotLicensed(! descriptor.isLicensed());
		result.setPluginMissing(false);
		
		return result;
	}
	
	@Override
	public boolean validateResourceTypeDescriptor(ResourceTypeDescriptor descriptor, ResourceType resourceType) {
		
		if (resourceType != null) {
		
			ManagementDescriptor mgmt = descriptor.getManagement();
			
			// Existing resources are not rewritten; the change is only logged as a warning.
			if (mgmt.getConnectionType() != resourceType.getConnectionType()) {
				String msg = "The Connection Type for: "
						   + descriptor.getSystemId() + " - " + descriptor.getName()
						   + " is being changed from " + resourceType.getConnectionType()
						   + " to " + mgmt.getConnectionType()
						   + ", current resources will have invalid connection strings.";
				LOGGER.warn(msg);
			}
			
			if (mgmt.getHeartbeatConnectionType() != resourceType.getHeartbeatConnectionType()) {
				String msg = "The Heartbeat Connection Type for: "
						   + descriptor.getSystemId() + " - " + descriptor.getName()
						   + " is being changed from " + resourceType.getHeartbeatConnectionType()
						   + " to " + mgmt.getHeartbeatConnectionType()
						   + ", current resources will have invalid heartbeat connection strings.";
				LOGGER.warn(msg);
			}
		}
		
		return true;
	}

	@Override
	public ResourceGroup mergeResourceGroup(ResourceGroupDescriptor descriptor, ResourceGroup resourceGroup, ResourceType resourceType) {
		
    	// Validation runs again here, so a null result always means the plugin manager has already
    	// been told why.
    	if (!validateResourceGroupDescriptor(descriptor, resourceGroup)) { 		
    		return null;
    	}
    	
    	// A missing type is reported with a single message and stops the merge.
    	if (resourceType == null) {
    		String message = "Resource Type for System ID: " + descriptor.getSystemId() + " is inactive or not found in database.";
    		getPluginManager().notifyUnacceptedResourceGroupDescriptor(descriptor, message);
    		return null;
    	}
		
		boolean create = (resourceGroup == null);
    	ResourceGroup result = create ? new ResourceGroup() : resourceGroup;
    	
    	// Name, type and allocatable are set only on creation; an existing group keeps its values.
    	if (create) {
    		result.setName(descriptor.getName());
    		result.setResourceType(resourceType);
    		result.setAllocatable(true);
    	}
    	
    	result.setSendCreatedEvent(create);
    	
		IAuthorizationManager service = getAuthorizationManager();
		// The key id is resolved with the flag true here, while validation passes false.
		int protectionKeyId = service.getProtectionKeyIDForName(descriptor.getAccessLevel(), true);		
	    	
    	result.setFunctionalType(descriptor.getFunctionalType());
    	result.setProtectionKeyId(protectionKeyId);
    	result.setInternallyAcquired(descriptor.getIsInternallyAcquired());
    	
		return result;
	}
	
	@Override
	public boolean validateResourceGroupDescriptor(ResourceGroupDescriptor descriptor, ResourceGroup resourceGroup) {
    	
    	// All messages are collected first and reported together, so one rejection can carry
    	// several reasons.
    	Collection<String> errors = validateGroupDescriptor(descriptor, resourceGroup);
    	if (!errors.isEmpty()) {
    		getPluginManager().notifyUnacceptedResourceGroupDescriptor(descriptor, errors);
    		return false;
    	}
    	
    	return true;
    }
	
	private Collection<String> validateGroupDescriptor(ResourceGroupDescriptor descriptor, ResourceGroup resourceGroup) {
    	
    	Collection<String> messages = new ArrayList<String>();
    	String systemId = descriptor.getSystemId();
    	
    	ResourceTypeDescriptor typeDescriptor = getResourceTypeDescriptor(systemId);
    	
    	// A new group needs a type descriptor for its system id, licensed or not.
    	if (resourceGroup == null && typeDescriptor == null) {
    		messages.add("Resource Type for System ID: " + descriptor.getSystemId() + " is inactive or not found in database.");
    		
    	} else if (resourceGroup != null) {
    		
    		// For an existing group, the system id of its current type must equal the
    		// descriptor's.
    		String oldSystemId = resourceGroup.getResourceType().getSystemId();
    		
    		if (!oldSystemId.equals(systemId)) {
    			
    			messages.add("Resource Type cannot be changed.");
    			
    		} else if (typeDescriptor == null) {
    			
    			messages.add("Resource Type for System ID: " + descriptor.getSystemId() + " is inactive or not found in database.");
    		}
    		
    		IAuthorizationManager service = getAuthorizationManager();
    				    		
    		Set<Resource> resources = resourceGroup.getResources();
    		// A null or empty resource set means access level and functional type may change
    		// freely.
    		boolean hasResources = (resources != null) && !resources.isEmpty();
    		
    		if (hasResources) {
    			
    			String protectionKeyName = descriptor.getAccessLevel();
    			int protectionKeyId = service.getProtectionKeyIDForName(protectionKeyName, false);
    			
    			// Example: a group with resources and key id 3 whose descriptor's access level
    			// resolves to 5 is rejected.
    			if (protectionKeyId != resourceGroup.getProtectionKeyId()) {
    				messages.add("Access Level cannot be changed | Reason: Resource Group has Resources.");
    			}
    		
    			String type = descriptor.getFunctionalType();
    			String oldType = resourceGroup.getFunctionalType();
    			
    			// Comparison that handles null: both null or equal strings pass; null against "x",
    			// or "x" against null, adds the message.
    			if ((type != oldType) && ((type == null) || !type.equals(oldType))) {
    				
    				messages.add("Functional Type cannot be changed | Reason: Resource Group has Resources.");
    			}
    		}
    	}
    	
    	return messages;
    }
	
	/**
	 * Falls back to the non-licensed descriptor, so an unlicensed type still counts as available
	 * during validation.
	 */
	private ResourceTypeDescriptor getResourceTypeDescriptor(String systemId) {
    	
    	ResourceTypeDescriptor result = getPluginManager().getResourceTypeDescriptor(systemId);
    	if (result == null) {
    		result = getPluginManager().getNonLicensedDescriptor(systemId);
    	}
    	
    	return result;
    }
	
	private PluginManagement getPluginManager() {
		return ServiceRegistry.getDefault().lookup(PluginManagement.class);
	}
	
	private IAuthorizationManager getAuthorizationManager() {
		return ServiceRegistry.getDefault().lookup(IAuthorizationManager.class);
	}
}
