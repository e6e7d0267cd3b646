package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.web.entities.PluginDTO;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.java.plugin.registry.PluginDescriptor;

public class PluginInfoHelper {

	private static final Logger logger = Logger.getLogger(PluginInfoHelper.class);
	private static final String ERROR_STATUS = "Error";
	private static final String ONLINE_STATUS = "Online";

	/**
	 * Entries come in a fixed order: loaded resource types (Online), then load failures, then
	 * unlicensed types (Error).
	 */
	public static List<PluginDTO> getResourceTypePlugins() {
		List<PluginDTO> plugins = new ArrayList<PluginDTO>();
		PluginManagement pluginmanager = ServiceRegistry.getDefault().lookup(PluginManagement.class);

		List<ResourceTypeDescriptor> rtDescriptors = pluginmanager.getResourceTypeDescriptors();
		for (ResourceTypeDescriptor descriptor : rtDescriptors) {
			PluginDTO pluginDTO = new PluginDTO();
			pluginDTO.setPluginId(descriptor.getPluginId());
			pluginDTO.setSystemId(descriptor.getSystemId());			
			// Only the major version is shown, e.g. "Foo - v2". It is "v0" when the registry has
			// no descriptor for the plugin id.
			pluginDTO.setPluginName(descriptor.getName() + " - v" + getVersion(descriptor));
			
			pluginDTO.setDescription(descriptor.getDescription());			
			pluginDTO.setStatus(ONLINE_STATUS);
			// Online and unlicensed entries get an empty message list, never null.
			pluginDTO.setErrorMessages(new ArrayList<String>());			
			plugins.add(pluginDTO);
		}

		List<FailureDescriptor> failedDescriptors = pluginmanager.getFailureDescriptors();
		for (FailureDescriptor failedDescriptor : failedDescriptors) {
			PluginDTO pluginDTO = convert(failedDescriptor);
			plugins.add(pluginDTO);
		}

		List<ResourceTypeDescriptor> nonLicDescriptors = pluginmanager.getNonLicensedDescriptors();
		for (ResourceTypeDescriptor nonLicDescriptor : nonLicDescriptors) {
			PluginDTO pluginDTO = new PluginDTO();
			pluginDTO.setPluginId(nonLicDescriptor.getPluginId());
			pluginDTO.setSystemId(nonLicDescriptor.getSystemId());			
			// Unlicensed entries show no version suffix.
			pluginDTO.setPluginName(nonLicDescriptor.getName());			
			
			pluginDTO.setDescription(nonLicDescriptor.getDescription());
			pluginDTO.setErrorSummary(nonLicDescriptor.getSummaryMessage());
			pluginDTO.setStatus(ERROR_STATUS);
			pluginDTO.setErrorMessages(new ArrayList<String>());			
			plugins.add(pluginDTO);
		}

		return plugins;
	}

	/**
	 * Entries come in this order: failed groups, then missing groups not already failed, then
	 * unaccepted groups, then loaded groups not unaccepted. Each filter matches by name only, so
	 * each group name is listed once.
	 */
	public static List<PluginDTO> getResourceGroupPlugins() {
		List<PluginDTO> plugins = new ArrayList<PluginDTO>();
		PluginManagement pluginmanager = ServiceRegistry.getDefault().lookup(PluginManagement.class);

		// get the failed resource group descriptors into the plugins dtos.
		List<FailureDescriptor> failedDescriptors = pluginmanager.getFailedResourceGroupDescriptors();
		logger.debug("Failed Resource Group Descriptors Size: " + failedDescriptors.size());
		for (FailureDescriptor failedDescriptor : failedDescriptors) {
			PluginDTO pluginDTO = convert(failedDescriptor);
			plugins.add(pluginDTO);
		}

		// now the missing resource group plugins
		List<FailureDescriptor> missingDescriptors = pluginmanager.getMissingResourceGroups();
		logger.debug("Missing Resource Group Descriptors Size: " + missingDescriptors.size());
		for (FailureDescriptor descriptor : missingDescriptors) {
			// A group that is both missing and failed is listed once, from the failed list.
			if (!isFound(failedDescriptors, descriptor.getName())) {
				PluginDTO pluginDTO = convert(descriptor);
				plugins.add(pluginDTO);
			} else {
				logger.debug("Ignoring missing resource group: " + descriptor.getName()
						+ " as it is found to be failed loading");
			}
		}

		// now the unaccepted resource groups
		List<FailureDescriptor> unacceptedDescriptors = pluginmanager.getUnacceptedResourceGroupDescriptors();
		logger.debug("Unaccepted Resource Group Descriptors Size: " + unacceptedDescriptors.size());
		for (FailureDescriptor descriptor : unacceptedDescriptors) {
			PluginDTO pluginDTO = convert(descriptor);
			plugins.add(pluginDTO);
		}

		// now the successfully loaded resource group plugins, except ones that are found to be in the
		// unaccepted
		// resource group descriptors to avoid duplicates. Why do we do this ? since the system is such
		// that unaccepted descriptors
		// are also successfully loaded descriptors (successfully references resource types). so to avoid
		// this they are added as
		// available plugins, we filter them out this way.
		List<ResourceGroupDescriptor> rgDescriptors = pluginmanager.getResourceGroupDescriptors();
		logger.debug("Resource Group Descriptors Size: " + rgDescriptors.size());
		for (ResourceGroupDescriptor descriptor : rgDescriptors) {
			if (!isFound(unacceptedDescriptors, descriptor.getName())) {
				PluginDTO pluginDTO = new PluginDTO();
				pluginDTO.setPluginId(descriptor.getPluginId());
				pluginDTO.setSystemId(descriptor.getSystemId());				
				pluginDTO.setPluginName(descriptor.getName());
				pluginDTO.setDescription(descriptor.getDescription());				
				pluginDTO.setStatus(ONLINE_STATUS);
				pluginDTO.setErrorMessages(new ArrayList<String>());
				logger.debug("PluginDTO Name: " + pluginDTO.getPluginName());
				plugins.add(pluginDTO);
			} else {
				logger.debug("Ignoring successfully loaded descriptor: " + descriptor.getName()
						+ "as it is found to be in unaccepted descriptors");
			}
		}
		logger.debug("PluginDTO List Size: " + plugins.size());
		return new ArrayList<PluginDTO>(plugins);
	}
	
	/**
	 * Returns the major version only, or 0 when the plugin id has no registry descriptor.
	 */
	private static int getVersion(ResourceTypeDescriptor descriptor){
	    String id = descriptor.getPluginId();
	    PluginDescriptor plugin = Platform.getPlatform().getPluginManager().getRegistry().getPluginDescriptor(id);
	    if (plugin == null) {
	        return 0;
	    }
	    return plugin.getVersion().getMajor();
	}

	/**
	 * The input list is checked to see if any of the input list of descriptors contains a name which is same as the
	 * provided input name.
	 * @param descriptors the input list of failure descriptors to be looked into.
	 * @param name the name of the descriptors being search for.
	 * @return true, if found, false otherwise.
	 */
	private static boolean isFound(List<FailureDescriptor> descriptors, String name) {
		boolean found = false;
		for (FailureDescriptor descriptor : descriptors) {
			// Null descriptors and null names never match, so a null name argument always gives
			// false.
			if (descriptor == null || descriptor.getName() == null) {
				continue;
			}
			if (descriptor.getName().equals(name)) {
				found = true;
				break;
			}
		}
		return found;
	}

	private static PluginDTO convert(FailureDescriptor failedDescriptor) {
		PluginDTO pluginDTO = new PluginDTO();
		pluginDTO.setPluginId(failedDescriptor.getPluginId());
		// The system id comes from the failure descriptor's own id.
		pluginDTO.setSystemId(failedDescriptor.getId());		
		pluginDTO.setPluginName(failedDescriptor.getName());			
		
		pluginDTO.setErrorSummary(failedDescriptor.getSummaryMessage());
		pluginDTO.setErrorMessages(failedDescriptor.getErrorMessages());
		pluginDTO.setStatus(ERROR_STATUS);
		logger.debug("PluginDTO Name: " + pluginDTO.getPluginName());
		return pluginDTO;
	}
}
