/*
 * Turns the plugin manager's descriptor lists into PluginDTO rows, each marked Online or Error,
 * for resource type plugins and for resource group plugins. All members are static, and each call
 * reads the manager's lists afresh. Loaded descriptors become Online rows with an empty error
 * list. Failed, missing, unaccepted and non-licensed descriptors become Error rows through convert
 * or an inline copy. For resource groups, name matching via isFound stops the same plugin
 * appearing twice in some overlapping cases.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.pluginmanager.WatchPointPluginManager;
import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.web.entities.PluginDTO;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PluginInfoHelper {
	
	private static final Logger logger = Logger.getLogger(PluginInfoHelper.class);

	private static final String ERROR_STATUS = "Error";
    private static final String ONLINE_STATUS = "Online";
	
	/**
	 * Returns plugin info DTO's, by validating successfully loaded descriptors
	 * failed descriptors, non-licensed descriptors.
	 * 
	 * @return
	 */
    public static List<PluginDTO> getResourceTypePlugins() {
    	// Rows appear in this order: loaded types, then failed ones, then non-licensed ones.
    	List<PluginDTO> plugins = new ArrayList<PluginDTO>();

    	// Get all loaded Resource Type Descriptors
		List<ResourceTypeDescriptor> rtDescriptors =
				WatchPointPluginManager.getInstance().getResourceTypeDescriptors();
		for(ResourceTypeDescriptor descriptor : rtDescriptors) {
			PluginDTO pluginDTO = new PluginDTO();
			pluginDTO.setPluginId(descriptor.getPluginId());
			pluginDTO.setSystemId(descriptor.getSystemId());
			pluginDTO.setPluginName(descriptor.getName());
			pluginDTO.setDescription(descriptor.getDescription());
			// Loaded types get no error summary, only an empty message list.
			pluginDTO.setStatus(ONLINE_STATUS);
			pluginDTO.setErrorMessages(new ArrayList<String>());
			
			plugins.add(pluginDTO);
		}
		
		// Get all failed Resource Type Descriptors
		List<FailureDescriptor> failedDescriptors =
				WatchPointPluginManager.getInstance().getFailureDescriptors();
		for (FailureDescriptor failedDescriptor: failedDescriptors) {
			PluginDTO pluginDTO = convert(failedDescriptor);
			plugins.add(pluginDTO);
		}
		
		// Get all non-License Resource Type Descriptors
		List<ResourceTypeDescriptor> nonLicDescriptors = 
			    WatchPointPluginManager.getInstance().getNonLicensedDescriptors();
		for(ResourceTypeDescriptor nonLicDescriptor : nonLicDescriptors) {
			PluginDTO pluginDTO = new PluginDTO();
			pluginDTO.setPluginId(nonLicDescriptor.getPluginId());
			pluginDTO.setSystemId(nonLicDescriptor.getSystemId());
			pluginDTO.setPluginName(nonLicDescriptor.getName());
			pluginDTO.setDescription(nonLicDescriptor.getDescription());
			// Non-licensed types keep their description and summary message but are marked Error,
			// with no detailed messages.
			pluginDTO.setErrorSummary(nonLicDescriptor.getSummaryMessage());
			pluginDTO.setStatus(ERROR_STATUS);
			pluginDTO.setErrorMessages(new ArrayList<String>());
			
			plugins.add(pluginDTO);
		}
		return plugins;
	}

	/**
	 * Returns plugin info DTO's, by validating successfully loaded descriptors
	 * failed, missing and unaccepted descriptors.
	 * 
	 * @return
	 */
	public static List<PluginDTO> getResourceGroupPlugins() {
		// Rows appear in this order: failed, missing, unaccepted, then loaded groups.
		List<PluginDTO> plugins = new ArrayList<PluginDTO>();

		// Get all failed loaded ResourceGroup Descriptors
		List<FailureDescriptor> failedDescriptors =
				WatchPointPluginManager.getInstance().getFailedResourceGroupDescriptors();

		logger.debug("Failed Resource Group Descriptors Size: " + failedDescriptors.size());
			
		for (FailureDescriptor failedDescriptor: failedDescriptors) {
			PluginDTO pluginDTO = convert(failedDescriptor);
			plugins.add(pluginDTO);
		}
		// Get all missing ResourceGroup Descriptors
		List<FailureDescriptor> missingDescriptors =
				WatchPointPluginManager.getInstance().getMissingResourceGroups();

		logger.debug("Missing Resource Group Descriptors Size: " + missingDescriptors.size());
		
		for (FailureDescriptor descriptor: missingDescriptors) {
			// A missing group whose name is also among the failed ones is skipped. With failed {A}
			// and missing {A, B}, only B is added here.
			if (isFound(failedDescriptors, descriptor.getName())) {
				logger.debug("Ignoring missing resource group: " + descriptor.getName()+ " as it is found to be failed loading");
				continue;
			}
			PluginDTO pluginDTO = convert(descriptor);
			plugins.add(pluginDTO);
		}
		// Get all unaccepted ResourceGroup Descriptors
		List<FailureDescriptor> unacceptedDescriptors =
				WatchPointPluginManager.getInstance().getUnacceptedResourceGroupDescriptors();
		
		logger.debug("Unaccepted Resource Group Descriptors Size: " + unacceptedDescriptors.size());

		// Unaccepted groups are added without checking the failed or missing lists.
		for (FailureDescriptor descriptor: unacceptedDescriptors) {
			PluginDTO pluginDTO = convert(descriptor);
			plugins.add(pluginDTO);
		}
		// Get all successfully loaded ResourceGroup Descriptors
		List<ResourceGroupDescriptor> rgDescriptors =
				WatchPointPluginManager.getInstance().getResourceGroupDescriptors();
		
		logger.debug("Resource Group Descriptors Size: " + rgDescriptors.size());
		
		for(ResourceGroupDescriptor descriptor : rgDescriptors) {
			// A loaded group that was also unaccepted appears only as its Error row from the
			// previous loop.
			if (isFound(unacceptedDescriptors, descriptor.getName())) {
				logger.debug("Ignoring successfully loaded descriptor: " + descriptor.getName()+ "as it is found to be in unaccepted descriptors");
				continue;
			}

			PluginDTO pluginDTO = new PluginDTO();
			pluginDTO.setPluginId(descriptor.getPluginId());
			pluginDTO.setSystemId(descriptor.getSystemId());
			pluginDTO.setPluginName(descriptor.getName());
			pluginDTO.setDescription(descriptor.getDescription());
			pluginDTO.setStatus(ONLINE_STATUS);
			pluginDTO.setErrorMessages(new ArrayList<String>());

			logger.debug("PluginDTO Name: " + pluginDTO.getPluginName());	
			plugins.add(pluginDTO);
		}
		logger.debug("PluginDTO List Size: " + plugins.size());

		// return a copy of the collected list
		return new ArrayList<PluginDTO>(plugins);
	}
	
	/**
	 * Linear exact-name match. Null entries and null names are passed over, and a null name
	 * argument never matches.
	 */
	private static boolean isFound(List<FailureDescriptor> descriptors,
			String name) {

		for(FailureDescriptor descriptor : descriptors) {
			if (descriptor != null && descriptor.getName() != null && descriptor.getName().equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Converts FailureDescriptor to PluginDTO
	 * 
	 * @param failedDescriptor
	 * @return
	 */
	private static PluginDTO convert(FailureDescriptor failedDescriptor) {
		// The system id comes from the descriptor's getId, and no description is set. The error
		// messages are whatever list the descriptor returns.
		PluginDTO pluginDTO = new PluginDTO();
		pluginDTO.setPluginId(failedDescriptor.getPluginId());
		pluginDTO.setSystemId(failedDescriptor.getId());
		pluginDTO.setPluginName(failedDescriptor.getName());
		pluginDTO.setErrorSummary(failedDescriptor.getSummaryMessage());
		pluginDTO.setErrorMessages(failedDescriptor.getErrorMessages());
		pluginDTO.setStatus(ERROR_STATUS);
		logger.debug("PluginDTO Name: " + pluginDTO.getPluginName());
		return pluginDTO;
	}
}
