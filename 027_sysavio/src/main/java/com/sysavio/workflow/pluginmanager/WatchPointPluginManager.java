/*
 * Builds and holds the catalog of resource type and resource group descriptors that plugins
 * contribute to two extension points declared by the workflow plugin. start() fetches the JPF
 * plugin manager, then loads and validates resource types, then resource groups, then caps the
 * accepted types at the licensed count. Extensions that fail any of these stages become
 * FailureDescriptors, and their plugins are unregistered. Public readers are synchronized and
 * return clone() results. The add and notify methods let other components record missing or
 * rejected entries, and stop() empties every collection so that a later start() rebuilds them.
 */
package com.sysavio.workflow.pluginmanager;

import com.sysavio.watchpoint.boot.Platform;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.core.licensing.LicenseManager;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.pluginmanager.util.ExtensionParser;
import com.sysavio.workflow.pluginmanager.util.ResourceGroupExtensionParser;
import com.sysavio.workflow.pluginmanager.util.ResourceGroupPluginValidator;
import com.sysavio.workflow.pluginmanager.util.ResourceTypeDescriptorValidator;
import com.sysavio.workflow.pluginmanager.util.ResourceTypeExtensionValidator;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.java.plugin.PathResolver;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.IntegrityCheckReport;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

public class WatchPointPluginManager implements PluginManagement {

    private static final Logger logger = Logger.getLogger(WatchPointPluginManager.class);

    /**
     * Id of the plugin that declares both extension points; each point is looked up by this id
     * plus its own id.
     */
    private static final String WATCHPOINT_PLUGIN_ID = "com.sysavio.workflow";
    private static final String RESOURCE_TYPE_EXTENSION_POINT_ID = "resourcetype";
    private static final String RESOURCE_GROUP_EXTENSION_POINT_ID = "resourcegroup";
    /**
     * License key read in checkLicense; its value is the maximum number of resource types, as a
     * decimal string.
     */
    private static final String RESOURCE_TYPES = "resourceTypes";

    /**
     * Set only after a full start() succeeds; start() returns early when it is true, and stop()
     * returns early when it is false.
     */
    private boolean isInitialized = false;

    /**
     * Assigned in start(). Each load method and checkLicense reach the registry through it, so
     * they can only run after that assignment.
     */
    private PluginManager pluginManager;

    // key = systemId
    private Map<String, ResourceTypeDescriptor> resTypeDescriptors = new Hashtable<String, ResourceTypeDescriptor>();
    /**
     * Resource types removed by the license cap, keyed by system id; each keeps the summary
     * message set in checkLicense.
     */
    private Map<String, ResourceTypeDescriptor> nonLicResTypeDescriptors = new Hashtable<String, ResourceTypeDescriptor>();
    /**
     * Holds the same accepted descriptors as resTypeDescriptors, added in the same step, so
     * checkLicense can sort them and cut from the end. It is not trimmed when checkLicense removes
     * entries from the map.
     */
    List<ResourceTypeDescriptor> sortedResTypeDescriptors = new ArrayList<ResourceTypeDescriptor>();

    // key = name
    private Map<String, ResourceGroupDescriptor> resGroupDescriptors = new Hashtable<String, ResourceGroupDescriptor>();

    /**
     * Resource type failures from loading, plus the entries added by
     * addMissingResourceTypeDescriptor; cleared at the start of each type load.
     */
    private List<FailureDescriptor> failedDescriptors = new ArrayList<FailureDescriptor>();
    private List<FailureDescriptor> failedRGDescriptors = new ArrayList<FailureDescriptor>();
    /**
     * Keyed by group name and filled only by the notify methods; the load methods never clear
     * these two maps, only stop() does.
     */
    private Map<String, FailureDescriptor> missingRGDescriptors = new HashMap<String, FailureDescriptor>();
    private Map<String, FailureDescriptor> unacceptedRGDescriptors = new HashMap<String, FailureDescriptor>();

    /**
     * Resolves the instance registered in the default ServiceRegistry under the PluginManagement
     * interface rather than creating one.
     */
    @Deprecated public static PluginManagement getInstance() {
        return (PluginManagement) ServiceRegistry.getDefault().lookup(PluginManagement.class);
    }

    /**
     * Clears its four collections first, so a repeated start() after a failed one begins from
     * empty state.
     */
    private void loadResourceTypeDescriptors() {
        resTypeDescriptors.clear();
        failedDescriptors.clear();
        nonLicResTypeDescriptors.clear();
        sortedResTypeDescriptors.clear();

        logger.debug("Loading the Resource Type Descriptors...");
        PluginRegistry registry = pluginManager.getRegistry();
        PathResolver pathResolver = pluginManager.getPathResolver();
        // One integrity report serves every extension in the loop and is handed to the validator
        // with each extension.
        IntegrityCheckReport report = registry.checkIntegrity(pathResolver, true);

        ExtensionPoint rtPoint = registry.getExtensionPoint(WATCHPOINT_PLUGIN_ID, RESOURCE_TYPE_EXTENSION_POINT_ID);
        List<String> failedPlugins = new ArrayList<String>();
        // Raw iterator over the extension point's available extensions; each element is cast to
        // Extension.
        for (Iterator it = rtPoint.getAvailableExtensions().iterator(); it.hasNext();) {
            Extension extension = (Extension) it.next();

            // Two-stage check. The raw extension is validated first, and only if that passes is it
            // parsed with the declaring plugin's class loader and the parsed descriptor validated.
            // Either stage yields at most one FailureDescriptor.
            FailureDescriptor failedDescriptor = validateResourceTypeExtension(extension, report);

            if (failedDescriptor == null) {
                PluginDescriptor pluginDesc = extension.getDeclaringPluginDescriptor();
                ClassLoader loader = pluginManager.getPluginClassLoader(pluginDesc);

                ResourceTypeDescriptor descriptor = ExtensionParser.parseResourceTypeExtension(extension, loader);
                // This check also rejects a system id already accepted earlier in this loop, so
                // among duplicates the first extension returned by the registry wins.
                failedDescriptor = validateResourceTypeDescriptor(descriptor);

                if (failedDescriptor == null) {
                    // The map and the list receive the same descriptor together; checkLicense
                    // relies on both holding the same set.
                    resTypeDescriptors.put(descriptor.getSystemId(), descriptor);
                    sortedResTypeDescriptors.add(descriptor);
                }

            }

            if (failedDescriptor != null) {
                failedDescriptors.add(failedDescriptor);
                failedPlugins.add(failedDescriptor.getPluginId());
            }

        }

        // Plugins are unregistered in one batch after the loop. The array can repeat a plugin id
        // when several of its extensions failed.
        if (failedPlugins.size() > 0) {
            registry.unregister(failedPlugins.toArray(new String[] {}));
            logger.debug("Found : " + failedPlugins.size() + " invalid plugins.");
        }
        logger.debug("Finished loading: " + resTypeDescriptors.size() + " plugins at startup.");
    }

    /**
     * Same two-stage pattern as the resource type load, keyed by group name instead of system id;
     * it leaves the missing and unaccepted maps untouched.
     */
    private void loadResourceGroupDescriptors() {
        logger.debug("Loading Resource Group Descriptors...");
        resGroupDescriptors.clear();
        failedRGDescriptors.clear();

        PluginRegistry registry = pluginManager.getRegistry();
        PathResolver pathResolver = pluginManager.getPathResolver();
        // Computed again here, after the type pass may already have unregistered plugins.
        IntegrityCheckReport report = registry.checkIntegrity(pathResolver, true);

        ExtensionPoint rtPoint = registry.getExtensionPoint(WATCHPOINT_PLUGIN_ID, RESOURCE_GROUP_EXTENSION_POINT_ID);
        List<String> failedPluginIDs = new ArrayList<String>();

        for (Iterator it = rtPoint.getAvailableExtensions().iterator(); it.hasNext();) {
            Extension extension = (Extension) it.next();
            logger.debug("Extension ID: " + extension.getId().toString());
            FailureDescriptor failedDescriptor = ResourceGroupPluginValidator.validateExtension(extension, report);

            if (failedDescriptor == null) {
                PluginDescriptor pluginDesc = extension.getDeclaringPluginDescriptor();
                ClassLoader loader = pluginManager.getPluginClassLoader(pluginDesc);

                ResourceGroupDescriptor rgDescriptor = ResourceGroupExtensionParser.parse(extension, loader);
                logger.debug("Parsed Res Grp Descriptor: " + rgDescriptor.toString());
                // The boolean tells the validator whether this name was already accepted earlier
                // in this loop; the validator decides what a duplicate means.
                failedDescriptor = ResourceGroupPluginValidator.validateDescriptor(rgDescriptor, resGroupDescriptors
                        .containsKey(rgDescriptor.getName()));
                if (failedDescriptor == null) {
                    resGroupDescriptors.put(rgDescriptor.getName(), rgDescriptor);
                } else {
                    logger.debug("Resource group description validation failed");
                }
            } else {

                logger.debug("Resource group extension validation failed");
            }

            if (failedDescriptor != null) {
                logger.debug("Failure Descriptor: " + failedDescriptor.toString());
                failedRGDescriptors.add(failedDescriptor);
                failedPluginIDs.add(failedDescriptor.getPluginId());
            }
        }

        // As with resource types, the failing plugins are unregistered together once the loop
        // ends.
        if (failedPluginIDs.size() > 0) {
            registry.unregister(failedPluginIDs.toArray(new String[] {}));
            logger.debug("Found " + failedPluginIDs.size() + " invalid plugins.");
        }
        logger.debug("Finished loading " + resGroupDescriptors.size() + " Resource Group Descriptors...");
    }

    /**
     * Enforces the licensed maximum on accepted resource types. A missing or blank entry means no
     * limit and returns at once. A value that is not an integer makes parseInt throw
     * NumberFormatException, which start() does not catch. A negative value throws
     * InvalidLicenseException.
     */
    private void checkLicense() throws InvalidLicenseException {

        LicenseManager licManager = LicenseManager.getInstance();
        String resourceTypesEntry = (String) licManager.getObject(RESOURCE_TYPES);
        int numOfLicResTypes;

        if ((resourceTypesEntry != null) && (resourceTypesEntry.trim().length() != 0)) {
            numOfLicResTypes = Integer.parseInt(resourceTypesEntry.trim());
            if (numOfLicResTypes < 0) {
                throw new InvalidLicenseException(
                        "Invalid License for resource types - non-negative value must be specified");
            }
        } else {
            // no license
            return;
        }

        // Example: with a limit of 5 and 5 or fewer accepted types, the method returns here and
        // nothing is removed.
        if (numOfLicResTypes >= resTypeDescriptors.size()) {
            // there is a valid license
            return;
        }

        // Sorting by the descriptors' natural order decides which types survive: the first
        // numOfLicResTypes in that order are kept.
        Collections.sort(sortedResTypeDescriptors);
        List<String> failedPlugins = new ArrayList<String>();

        // Walks from the last index down to numOfLicResTypes. Example: 5 descriptors with a limit
        // of 3 removes indices 4 and 3 and keeps 0 to 2. A limit of 0 runs down to index 0 and
        // removes all of them.
        for (int i = sortedResTypeDescriptors.size() - 1; i > (numOfLicResTypes - 1); i--) {
            ResourceTypeDescriptor tempResTypeDesc = (ResourceTypeDescriptor) sortedResTypeDescriptors.get(i);
            String systemId = tempResTypeDesc.getSystemId();

            // The stored descriptor itself, not a copy, moves to the non-licensed map with the
            // license message attached.
            ResourceTypeDescriptor descriptor = resTypeDescriptors.remove(systemId);

            logger.debug("Removed " + descriptor.getSystemId() + " from resTypeDescriptors, new size is "
                    + resTypeDescriptors.size());
            String msg = "The Plugin for Resource Type: " + descriptor.getName() + "[" + descriptor.getSystemId()
                    + "] is invalid due to a limited number of licenses: " + numOfLicResTypes;
            addNonLicensedResourceTypeDescriptor(descriptor, msg);
            failedPlugins.add(descriptor.getPluginId());

        }

        // Each plugin whose resource type fell beyond the limit is unregistered from the registry.
        PluginRegistry registry = pluginManager.getRegistry();

        if (failedPlugins.size() > 0) {
            registry.unregister(failedPlugins.toArray(new String[] {}));
            logger.debug("Found : " + failedPlugins.size() + " invalid plugins due to a limited license.");
        }

    }

    private FailureDescriptor validateResourceTypeExtension(Extension extension, IntegrityCheckReport report) {
        List<String> messages = ResourceTypeExtensionValidator.validate(extension, report);
        return prepareFailureDescriptor(extension, messages);
    }

    /**
     * Returns null when the validator produced no messages, which callers read as a pass. The
     * systemId and name parameters are treated as optional because an extension that failed basic
     * validation may lack them.
     */
    private FailureDescriptor prepareFailureDescriptor(Extension extension, List<String> messages) {
        FailureDescriptor result = null;

        if (messages.size() > 0) {
            result = new FailureDescriptor();
            result.setPluginId(extension.getDeclaringPluginDescriptor().getId());
            result.setExtensionId(extension.getId());

            Extension.Parameter param = extension.getParameter("systemId");
            if (param != null)
                result.setId(param.valueAsString());

            param = extension.getParameter("name");
            if (param != null)
                result.setName(param.valueAsString());

            result.setSummaryMessage("The Plugin Extension has failed basic validation.");
            result.setErrorMessages(messages);
        }
        return result;
    }

    private FailureDescriptor validateResourceTypeDescriptor(ResourceTypeDescriptor descriptor) {
        FailureDescriptor result = null;
        // Further messages are appended to the list returned by the validator, so that list must
        // accept additions.
        List<String> messages = ResourceTypeDescriptorValidator.validate(descriptor);

        String systemId = descriptor.getSystemId();

        // The duplicate check runs against types already accepted during the current load, not
        // against failed ones.
        if (resTypeDescriptors.containsKey(systemId)) {
            messages.add("The System Id specified is already used by another Resource Type.");
        }

        if (messages.size() > 0) {
            result = new FailureDescriptor();
            result.setPluginId(descriptor.getPluginId());
            result.setExtensionId(descriptor.getExtensionId());
            result.setId(descriptor.getSystemId());
            result.setCreateDate(descriptor.getCreateDate());
            result.setName(descriptor.getName());
            result.setSummaryMessage("Plugin Extension was successfully loaded, but failed validation.");
            result.setErrorMessages(messages);
        }

        return result;
    }

    /**
     * Hashtable rejects null keys, so a null systemId throws NullPointerException instead of
     * returning null. Callers receive the result of clone() rather than the stored instance.
     */
    public synchronized ResourceTypeDescriptor getResourceTypeDescriptor(String systemId) {
        ResourceTypeDescriptor result = null;
        ResourceTypeDescriptor descriptor = resTypeDescriptors.get(systemId);
        if (descriptor != null) {
            result = (ResourceTypeDescriptor) descriptor.clone();
        }
        return result;
    }

    /**
     * A new list is built on each call from the map's values, so its order follows Hashtable
     * iteration, not the sorted list.
     */
    public synchronized List<ResourceTypeDescriptor> getResourceTypeDescriptors() {
        List<ResourceTypeDescriptor> result = new ArrayList<ResourceTypeDescriptor>();

        for (ResourceTypeDescriptor descriptor : resTypeDescriptors.values()) {
            ResourceTypeDescriptor clone = (ResourceTypeDescriptor) descriptor.clone();
            result.add(clone);
        }

        return result;
    }

    public synchronized List<ResourceGroupDescriptor> getResourceGroupDescriptors() {
        List<ResourceGroupDescriptor> result = new ArrayList<ResourceGroupDescriptor>();
        for (ResourceGroupDescriptor descriptor : resGroupDescriptors.values()) {
            result.add((ResourceGroupDescriptor) descriptor.clone());
        }
        return result;
    }

    /**
     * containsKey with a null name throws NullPointerException, as with any Hashtable.
     */
    public synchronized ResourceGroupDescriptor getResourceGroupDescriptor(String name) {
        if ((resGroupDescriptors != null) && resGroupDescriptors.containsKey(name)) {
            return (ResourceGroupDescriptor) resGroupDescriptors.get(name).clone();
        }
        return null;
    }

    /**
     * Includes both load failures and the entries added later by addMissingResourceTypeDescriptor.
     */
    public synchronized List<FailureDescriptor> getFailureDescriptors() {
        List<FailureDescriptor> result = new ArrayList<FailureDescriptor>();

        for (FailureDescriptor descriptor : failedDescriptors) {
            FailureDescriptor clone = (FailureDescriptor) descriptor.clone();
            result.add(clone);
        }

        return result;
    }

    public synchronized List<ResourceTypeDescriptor> getNonLicensedDescriptors() {
        List<ResourceTypeDescriptor> result = new ArrayList<ResourceTypeDescriptor>();

        for (ResourceTypeDescriptor descriptor : nonLicResTypeDescriptors.values()) {
            result.add((ResourceTypeDescriptor) descriptor.clone());
        }

        return result;
    }

    public synchronized ResourceTypeDescriptor getNonLicensedDescriptor(String systemId) {
        ResourceTypeDescriptor result = null;
        ResourceTypeDescriptor descriptor = nonLicResTypeDescriptors.get(systemId);
        if (descriptor != null) {
            result = (ResourceTypeDescriptor) descriptor.clone();
        }
        return result;
    }

    public synchronized List<FailureDescriptor> getFailedResourceGroupDescriptors() {
        return clone(failedRGDescriptors);
    }

    public synchronized List<FailureDescriptor> getMissingResourceGroups() {
        return clone(missingRGDescriptors.values());
    }

    public synchronized List<FailureDescriptor> getUnacceptedResourceGroupDescriptors() {
        return clone(unacceptedRGDescriptors.values());
    }

    /**
     * Shared copier for the failure getters; it accepts both the failure list and the values of
     * the two failure maps.
     */
    private List<FailureDescriptor> clone(Collection<FailureDescriptor> descriptors) {
        List<FailureDescriptor> result = new ArrayList<FailureDescriptor>();

        for (FailureDescriptor descriptor : descriptors) {
            FailureDescriptor clone = (FailureDescriptor) descriptor.clone();
            result.add(clone);
        }
        return result;
    }

    /**
     * Sets the summary message on the passed descriptor itself before storing it under its system
     * id.
     */
    private void addNonLicensedResourceTypeDescriptor(ResourceTypeDescriptor descriptor, String msg) {
        descriptor.setSummaryMessage(msg);
        nonLicResTypeDescriptors.put(descriptor.getSystemId(), descriptor);
    }

    /**
     * Records a resource type that has no accepted plugin. If a failure with the same system id
     * already exists, nothing is added, so each system id appears once. The new entry has only its
     * id, name and summary set, with no plugin or extension id. A null system id throws at equals.
     */
    public synchronized void addMissingResourceTypeDescriptor(ResourceType resourceType) {
        String systemId = resourceType.getSystemId();
        String name = resourceType.getName();

        for (FailureDescriptor descriptor : failedDescriptors) {
            if (systemId.equals(descriptor.getId())) {
                return;
            }
        }

        FailureDescriptor descriptor = new FailureDescriptor();
        descriptor.setId(systemId);
        descriptor.setName(name);

        String msg = "The Plugin for Resource Type: " + name + "[" + systemId + "] is missing or is invalid.";
        descriptor.setSummaryMessage(msg);
        failedDescriptors.add(descriptor);
    }

    /**
     * Only the first report for a name creates an entry. Later reports with the same name, even
     * with another system ID, change nothing.
     */
    public synchronized void notifyMissingResourceGroup(String name, String systemID) {
        logger.debug("Missing Resource Group | Name: " + name + " System ID: " + systemID);

        FailureDescriptor failureDesc = missingRGDescriptors.get(name);
        if (failureDesc == null) {
            failureDesc = new FailureDescriptor();

            missingRGDescriptors.put(name, failureDesc);
            failureDesc.setId(systemID);
            failureDesc.setName(name);

            failureDesc.addErrorMessage("Plugin is missing.");
        }
    }

    /**
     * The entry for a group name is created on its first report, using that report's name and
     * system id. Messages from every report for that name are appended to it.
     */
    public synchronized void notifyUnacceptedResourceGroupDescriptor(ResourceGroupDescriptor descriptor,
                                                                     Collection<String> messages) {
        logger.debug("Resource Group Descriptor: " + descriptor + "\nMessages: " + messages);
        FailureDescriptor failureDesc = unacceptedRGDescriptors.get(descriptor.getName());
        if (failureDesc == null) {
            failureDesc = new FailureDescriptor();
            failureDesc.setName(descriptor.getName());
            failureDesc.setId(descriptor.getSystemId());
            unacceptedRGDescriptors.put(descriptor.getName(), failureDesc);
        }

        failureDesc.addErrorMessages(messages);
    }

    /**
     * Wraps the single message in a list and delegates; the nested synchronized call re-enters the
     * lock it already holds.
     */
    public synchronized void notifyUnacceptedResourceGroupDescriptor(ResourceGroupDescriptor descriptor, String message) {
        logger.debug("Resource Group Descriptor: " + descriptor + "\nMessage: " + message);

        Collection<String> messages = new ArrayList<String>();
        messages.add(message);
        notifyUnacceptedResourceGroupDescriptor(descriptor, messages);
    }

    /**
     * Order matters: the type load must precede checkLicense, which reads its map and list. If
     * checkLicense throws, isInitialized stays false and the exception is rethrown as a
     * RuntimeException, so a later call reloads everything.
     */
    public synchronized void start() {
        try {
            if (isInitialized) {
                return;
            }

            logger.debug("Initializing the Plugin Manager...");
            // Fetched on each real initialization, so a start after stop uses the platform's
            // current plugin manager.
            pluginManager = Platform.getPlatform().getPluginManager();

            loadResourceTypeDescriptors();

            loadResourceGroupDescriptors();
            checkLicense();

            isInitialized = true;

            logger.debug("Finished initializing the Plugin Manager...");

            // Listeners are notified only after a complete load, through the mediator's
            // asynchronous send.
            DefaultMediator.getInstance().sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
        } catch (InvalidLicenseException e) {
            throw new RuntimeException("Failed to load plugins", e);
        }
    }

    /**
     * Empties every collection and resets isInitialized, but keeps pluginManager and sends no
     * event. Plugins unregistered during loading are not registered again here.
     */
    public synchronized void stop() {
        if (!isInitialized) {
            return;
        }

        resGroupDescriptors.clear();
        resTypeDescriptors.clear();
        failedDescriptors.clear();
        failedRGDescriptors.clear();
        missingRGDescriptors.clear();
        nonLicResTypeDescriptors.clear();
        unacceptedRGDescriptors.clear();
        sortedResTypeDescriptors.clear();

        isInitialized = false;
    }

    /**
     * Fixed label under which this service identifies itself.
     */
    public String getServiceName() {
        return "Plugin Management";
    }
}
