/*
 * Builds lists of PluginDTO rows that report plugin state for display, fetching the
 * PluginManagement service from the default ServiceRegistry on each call. Resource type rows come
 * in this order: loaded plugins marked Online with a major version added to the name, then failed
 * ones, then non-licensed ones marked Error. Resource group rows come as failed, missing,
 * unaccepted, then loaded, and names are compared so that each failure is reported once. Each
 * Error row built from a FailureDescriptor goes through convert, so that mapping lives in one
 * place. The methods are static and share no mutable state.
 */
package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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

    private static final Logger logger = new TitleWoContextLogger(Logger
            .getLogger(PluginInfoHelper.class));

    /**
     * The two values written into PluginDTO status: loaded plugins get Online, and every failed,
     * missing, unaccepted or non-licensed plugin gets Error.
     */
    private static final String ERROR_STATUS = "Error";

    private static final String ONLINE_STATUS = "Online";

    /**
     * The three descriptor lists are appended one after another with no de-duplication, so a
     * plugin that appears in more than one list yields more than one row.
     */
    public static List<PluginDTO> getResourceTypePlugins() {
        List<PluginDTO> plugins = new ArrayList<PluginDTO>();
        PluginManagement pluginmanager = (PluginManagement) ServiceRegistry
                .getDefault().lookup(PluginManagement.class);
        
        List<ResourceTypeDescriptor> rtDescriptors = pluginmanager
            .getResourceTypeDescriptors();
        for(ResourceTypeDescriptor descriptor :rtDescriptors){
            PluginDTO pluginDTO = new PluginDTO();
            pluginDTO.setPluginId(descriptor.getPluginId());
            pluginDTO.setSystemId(descriptor.getSystemId());                   
            // The name carries only the major version, for example name "X" with version 3.1.0
            // becomes "X - v3", and "X - v0" when the platform registry has no descriptor for the
            // id.
            pluginDTO.setPluginName(descriptor.getName()+" - v"+getVersion(descriptor));
            pluginDTO.setDescription(descriptor.getDescription());
            pluginDTO.setStatus(ONLINE_STATUS);
            // An empty list rather than null, so Online rows can be read like Error rows without a
            // null check.
            pluginDTO.setErrorMessages(new ArrayList<String>());                        
            plugins.add(pluginDTO);
        }
        List<FailureDescriptor> failedDescriptors = pluginmanager
            .getFailureDescriptors(); 
        for (FailureDescriptor failedDescriptor: failedDescriptors) {
            PluginDTO pluginDTO = convert(failedDescriptor);
            plugins.add(pluginDTO);
        }
        
        List<ResourceTypeDescriptor> nonLicDescriptors = pluginmanager.getNonLicensedDescriptors();
        for (ResourceTypeDescriptor nonLicDescriptor: nonLicDescriptors) {
            PluginDTO pluginDTO = new PluginDTO();
            pluginDTO.setPluginId(nonLicDescriptor.getPluginId());
            pluginDTO.setSystemId(nonLicDescriptor.getSystemId());
            // Non-licensed rows get no version suffix, and the descriptor's summary message
            // becomes the error summary shown with the Error status.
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
     * Failed groups go in first because the later lists are filtered by name against earlier ones:
     * missing against failed, and loaded against unaccepted.
     */
    public static List<PluginDTO> getResourceGroupPlugins() {
        List<PluginDTO> plugins = new ArrayList<PluginDTO>();
        PluginManagement pluginmanager = (PluginManagement) ServiceRegistry
                .getDefault().lookup(PluginManagement.class);

        List<FailureDescriptor> failedDescriptors = 
            pluginmanager.getFailedResourceGroupDescriptors(); 
        logger.debug("Failed Resource Group Descriptors Size: " + failedDescriptors.size());
        for (FailureDescriptor failedDescriptor: failedDescriptors) {
            PluginDTO pluginDTO = convert(failedDescriptor);
            plugins.add(pluginDTO);
        }
        
        List<FailureDescriptor> missingDescriptors = pluginmanager.getMissingResourceGroups();
        logger.debug("Missing Resource Group Descriptors Size: " + missingDescriptors.size());
        for (FailureDescriptor descriptor: missingDescriptors) {
            // A missing group with the same name as a failed group is skipped, so that group is
            // reported once, through its failure details.
            if (!isFound(failedDescriptors, descriptor.getName())) {
                PluginDTO pluginDTO = convert(descriptor);
                plugins.add(pluginDTO);
            } else {
                logger.debug("Ignoring missing resource group: " + descriptor.getName() + 
                            " as it is found to be failed loading");
            }
        }

        List<FailureDescriptor> unacceptedDescriptors = 
            pluginmanager.getUnacceptedResourceGroupDescriptors();
        logger.debug("Unaccepted Resource Group Descriptors Size: " + unacceptedDescriptors.size());
        for (FailureDescriptor descriptor: unacceptedDescriptors) {
            PluginDTO pluginDTO = convert(descriptor);
            plugins.add(pluginDTO);
        }
        
        List<ResourceGroupDescriptor> rgDescriptors = pluginmanager.getResourceGroupDescriptors();
        logger.debug("Resource Group Descriptors Size: " + rgDescriptors.size());
        for (ResourceGroupDescriptor descriptor: rgDescriptors) {
            // A loaded group whose name is also among the unaccepted groups is left out, because
            // its Error row was already added from the unaccepted list.
            if  (!isFound(unacceptedDescriptors, descriptor.getName())) {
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
                logger.debug("Ignoring successfully loaded descriptor: " + descriptor.getName() +
                            "as it is found to be in unaccepted descriptors");
            }
        }   
        logger.debug("PluginDTO List Size: " + plugins.size());
        // Returns a new ArrayList copied from the local list.
        return new ArrayList<PluginDTO>(plugins);
    }

    /**
     * Looks up the descriptor's plugin id in the platform plugin registry and returns only its
     * major number, so 2.5.1 gives 2. It returns 0 when the registry has no descriptor for that
     * id.
     */
    private static int getVersion(ResourceTypeDescriptor descriptor) {
        String id = descriptor.getPluginId();
        PluginDescriptor plugin = Platform.getPlatform().getPluginManager()
                .getRegistry().getPluginDescriptor(id);
        if (plugin == null) {
            return 0;
        }
        return plugin.getVersion().getMajor();
    }

    /**
     * A linear search by exact, case-sensitive name. Null entries and entries with a null name are
     * skipped, and a null name argument never matches.
     */
    private static boolean isFound(List<FailureDescriptor> descriptors, String name) {
        for (FailureDescriptor descriptor :descriptors) {
            if (descriptor != null && descriptor.getName() != null
                    && descriptor.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The system id is taken from the descriptor's getId and the error messages list is passed on
     * as the descriptor returns it. No description is set on these rows.
     */
    private static PluginDTO convert(FailureDescriptor failedDescriptor) {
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
