/*
 * Boots the Java Plugin Framework from a bundled properties file layered over the system
 * properties. It then reads the resource type and resource group extensions declared against the
 * workflow plugin's two extension points and keeps the accepted ones in memory as descriptors,
 * keyed by system id or by name. Extensions that fail validation, and resource type plugins beyond
 * the licensed count, are recorded as failure or non-licensed descriptors, and their plugins are
 * unregistered. Initialization runs boot, type loading, group loading and the license check in
 * that order, and shutdown resets the manager so the next initialize rebuilds it. Synchronized
 * getters return cloned descriptors, and the add and notify methods let other code record missing
 * or rejected types and groups in the same failure collections.
 */
package com.sysavio.workflow.pluginmanager;

import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.core.licensing.LicenseManager;
import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.pluginmanager.util.ExtensionParser;
import com.sysavio.workflow.pluginmanager.util.ResourceGroupExtensionParser;
import com.sysavio.workflow.pluginmanager.util.ResourceGroupPluginValidator;
import com.sysavio.workflow.pluginmanager.util.ResourceTypeDescriptorValidator;
import com.sysavio.workflow.pluginmanager.util.ResourceTypeExtensionValidator;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.java.plugin.PathResolver;
import org.java.plugin.PluginManager;
import org.java.plugin.boot.Application;
import org.java.plugin.boot.Boot;
import org.java.plugin.boot.BootErrorHandler;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.IntegrityCheckReport;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;
import org.java.plugin.util.ExtendedProperties;

public class WatchPointPluginManager implements PluginManagement {

    /**
     * Shared by every instance because it is static.
     */
    private static final Logger logger = Logger.getLogger(WatchPointPluginManager.class);

    /**
     * The leading slash makes getResourceAsStream resolve the file from the classpath root rather
     * than relative to this class's package.
     */
    private static final String JPF_BOOT_FILE              = "/jpf.properties";

    /**
     * Plugin id that owns the two extension points below; both lookups pass it together with the
     * point id.
     */
    private static final String WATCHPOINT_PLUGIN_ID                = "com.sysavio.workflow";
    private static final String RESOURCE_TYPE_EXTENSION_POINT_ID    = "resourcetype";
    private static final String RESOURCE_GROUP_EXTENSION_POINT_ID   = "resourcegroup";

    /**
     * Key looked up in the license to find the maximum number of resource types allowed.
     */
    private static final String RESOURCE_TYPES = "resourceTypes";

    /**
     * Created eagerly when the class loads, so getInstance never returns null; the constructor
     * does no work and the framework is not booted until initialize runs.
     */
    private static WatchPointPluginManager singleton = new WatchPointPluginManager();

    /**
     * Set only after all four initialization steps succeed, so a license failure leaves it false
     * and the next initialize starts over.
     */
    private boolean isInitialized = false;

    /**
     * Null before boot and after shutdown; every loading step dereferences it, so they must run
     * after initializeFramework.
     */
    private PluginManager pluginManager;

    // resource type descriptors
    private Map<String, ResourceTypeDescriptor> resTypeDescriptors   = new Hashtable<>();
    /**
     * Resource types that loaded and validated but were dropped by the license limit, keyed by
     * system id, each with a summary message explaining why.
     */
    private Map<String, ResourceTypeDescriptor> nonLicResTypeDescriptors   = new Hashtable<>();
    /**
     * Holds the same accepted descriptors as resTypeDescriptors, added together with them, so the
     * two always have the same size; only checkLicense sorts it.
     */
    List<ResourceTypeDescriptor> sortedResTypeDescriptors = new ArrayList<>();



    // resource group descriptors
    private Map<String, ResourceGroupDescriptor> resGroupDescriptors 	    = new Hashtable<>();
    /**
     * Holds both resource type extensions that failed validation and entries added later by
     * addMissingResourceTypeDescriptor.
     */
    private List<FailureDescriptor> failedDescriptors 						= new ArrayList<>();
    private List<FailureDescriptor> failedRGDescriptors 					= new ArrayList<>();
    /**
     * Keyed by group name. Unlike the other collections, this map and the next are not cleared by
     * reloading or shutdown, so their entries remain in place across re-initialization.
     */
    private Map<String, FailureDescriptor>  missingRGDescriptors 			= new HashMap<>();
    private Map<String, FailureDescriptor>  unacceptedRGDescriptors		    = new HashMap<>();

    /**
     * Get the single instance of the plugin manager. Must call initialize method before doing anything with it.
     * @return the plugin manager instance
     */
    public static WatchPointPluginManager getInstance() {
        return singleton;
    }

    private WatchPointPluginManager() {
    }

    /**
     * Returns at once if already initialized, so repeated calls do nothing until shutdown is
     * called.
     */
    private void initializeManager() throws InvalidLicenseException {

        if (isInitialized)
            return;


        logger.debug("Initializing the Plugin Manager...");

        // Only has an effect when a previous attempt booted the framework but did not finish, for
        // example when checkLicense threw; it discards that framework before a fresh boot.
        shutdown();

        initializeFramework();

        // Resource types must load before the license check, which trims the descriptors loaded
        // here.
        loadResourceTypeDescriptors();

        // Runs after type loading, so its integrity check sees the registry with the failed type
        // plugins already unregistered.
        loadResourceGroupDescriptors ();

        checkLicense ();

        isInitialized = true;
        logger.debug("Finished initializing the Plugin Manager...");
    }

    private void initializeFramework() {

        logger.debug("Initializing the Java Plugin Framework...");

        // The shell boot mode is forced here, overriding any jpf.boot.mode value from the file or
        // system properties.
        ExtendedProperties properties = initializePluginProperties();

        String mode = "shell";
        properties.setProperty("jpf.boot.mode", mode);

        BootErrorHandler errorHandler = new LogBootErrorHandler();


        try {
            // A value from jpf.properties or from the system properties wins; otherwise the
            // canonical path of the current working directory is used.
            if (properties.getProperty("applicationRoot") == null) {

                String applicationRoot = new File(".").getCanonicalPath();
                properties.put ("applicationRoot", applicationRoot);
            }

        } catch (IOException ioe)  {

            // Only logged; boot is still attempted without an application root.
            String msg = "Failed to get the Application Root required by the Plugin Framework.";
            logger.warn(msg, ioe);
        }


        try {
            // Any failure here is reported to the error handler and rethrown unchecked, so
            // initialize fails and isInitialized stays false.
            Application pluginApp = Boot.boot(properties, false, mode, errorHandler, new String[0]);
            pluginManager = PluginManager.lookup(pluginApp);

        } catch (Exception ex) {
            errorHandler.handleFatalError("Failed to initialize the Java Plugin Framework.", ex);
            throw new RuntimeException("Failed to initialize the Plugin Manager.", ex);
        }

        logger.info("Successfully initialized the Java Plugin Framework.");
    }

    private ExtendedProperties initializePluginProperties() {

        // The system properties are passed to the constructor first, and the file is then loaded
        // into the same object.
        ExtendedProperties properties = new ExtendedProperties(System.getProperties());

        try {
            InputStream strm = getClass().getResourceAsStream(JPF_BOOT_FILE);
            try {
                properties.load(strm);

            } finally {
                // The finally block closes the stream whether or not loading succeeded.
                strm.close();
            }

        } catch (IOException ioe) {
            // A read failure is wrapped in an unchecked exception, which aborts framework
            // initialization.
            String msg = "Failed to load the JPF boot configuration file: " + JPF_BOOT_FILE + ".";
            throw new RuntimeException(msg, ioe);
        }

        return properties;
    }


    /**
     * All four collections are cleared first, so a reload after shutdown does not keep descriptors
     * from the previous run.
     */
    private void loadResourceTypeDescriptors() {
        resTypeDescriptors.clear();
        failedDescriptors.clear();
        nonLicResTypeDescriptors.clear();
        sortedResTypeDescriptors.clear();

        logger.debug("Loading the Resource Type Descriptors...");

        PluginRegistry registry = pluginManager.getRegistry();
        PathResolver pathResolver = pluginManager.getPathResolver();

        // The integrity report is passed to the extension validator, so plugins flagged by the
        // registry can be rejected before parsing.
        IntegrityCheckReport report = registry.checkIntegrity(pathResolver, true);
        ExtensionPoint rtPoint = registry.getExtensionPoint (WATCHPOINT_PLUGIN_ID, RESOURCE_TYPE_EXTENSION_POINT_ID);

        List<String> failedPlugins = new ArrayList<> ();

        // validate the extensions and register the plugins.
        for (Extension extension : rtPoint.getAvailableExtensions()) {

            // Validation has two stages: the raw extension is checked first, and only if it passes
            // is it parsed with the declaring plugin's class loader and checked again as a
            // descriptor.
            FailureDescriptor failedDescriptor = validateResourceTypeExtension(extension, report);

            if (failedDescriptor == null) {

                PluginDescriptor pluginDesc = extension.getDeclaringPluginDescriptor();
                ClassLoader loader = pluginManager.getPluginClassLoader (pluginDesc);
                ResourceTypeDescriptor descriptor = ExtensionParser.parseResourceTypeExtension(extension, loader);

                // This second check also rejects a system id that is already taken, so when two
                // extensions share a system id the first one accepted in iteration order is kept.
                failedDescriptor = validateResourceTypeDescriptor(descriptor);

                if (failedDescriptor == null) {
                    resTypeDescriptors.put(descriptor.getSystemId(), descriptor);
                    sortedResTypeDescriptors.add(descriptor);
                }
            }

            // A failure from either stage ends up here, and the plugin id is collected so it can
            // be unregistered.
            if (failedDescriptor != null) {
                failedDescriptors.add(failedDescriptor);
                failedPlugins.add(failedDescriptor.getPluginId());
            }
        }

        if (failedPlugins.size() > 0) {
            // Unregistering happens after the loop, so the registry is not changed while its
            // extensions are being iterated.
            registry.unregister (failedPlugins.toArray(new String[0]));
            logger.debug("Found : " + failedPlugins.size() + " invalid plugins.");
        }

        logger.debug("Finished loading: " + resTypeDescriptors.size() + " plugins at startup.");

    }

    /**
     * Follows the same two-stage pattern as resource type loading, but group descriptors are keyed
     * by name and validated by their own validator classes.
     */
    private void loadResourceGroupDescriptors() {
        resGroupDescriptors.clear();
        failedRGDescriptors.clear();

        logger.debug("Loading Resource Group Descriptors...");

        PluginRegistry registry = pluginManager.getRegistry();
        PathResolver pathResolver = pluginManager.getPathResolver();

        IntegrityCheckReport report = registry.checkIntegrity(pathResolver, true);
        ExtensionPoint rtPoint = registry.getExtensionPoint (WATCHPOINT_PLUGIN_ID, RESOURCE_GROUP_EXTENSION_POINT_ID);

        List<String> failedPluginIDs = new ArrayList<> ();

        //Verify each extension point
        for (Extension extension: rtPoint.getAvailableExtensions()) {
            logger.debug("Extension ID: " + extension.getId().toString());
            FailureDescriptor failedDescriptor = ResourceGroupPluginValidator.validateExtension(extension, report);
            // Now we extract the resourceGroup descriptor from extension
            if (failedDescriptor == null) {
                PluginDescriptor pluginDesc = extension.getDeclaringPluginDescriptor();
                ClassLoader loader = pluginManager.getPluginClassLoader (pluginDesc);
                ResourceGroupDescriptor rgDescriptor = ResourceGroupExtensionParser.parse (extension, loader);

                logger.debug("Parsed Res Grp Descriptor: " +rgDescriptor.toString());

                // The validator is told whether the name is already registered, so the first group
                // with a given name is kept and any later group with that name fails.
                failedDescriptor = ResourceGroupPluginValidator.validateDescriptor(rgDescriptor, resGroupDescriptors.containsKey(rgDescriptor.getName()));

                if (failedDescriptor == null)
                    resGroupDescriptors.put (rgDescriptor.getName(), rgDescriptor);
                else
                    logger.debug("Resource group description validation failed");
            }
            else {
                logger.debug("Resource group extension validation failed");
            }

            if (failedDescriptor != null) {
                logger.debug("Failure Descriptor: " + failedDescriptor.toString());
                failedRGDescriptors.add(failedDescriptor);
                failedPluginIDs.add(failedDescriptor.getPluginId());
            }
        }

        if (failedPluginIDs.size() > 0){
            registry.unregister (failedPluginIDs.toArray(new String[0]));
            logger.debug("Found " + failedPluginIDs.size() + " invalid plugins.");
        }

        logger.debug("Finished loading " + resGroupDescriptors.size() + " Resource Group Descriptors...");
    }

    /**
     * A missing or blank license entry means there is no limit on resource types.
     */
    private void checkLicense() throws InvalidLicenseException {
        LicenseManager licManager   = LicenseManager.getInstance();
        String resourceTypesEntry   = licManager.getObject (RESOURCE_TYPES);

        if (resourceTypesEntry == null || resourceTypesEntry.trim().length() == 0) {
            // case of no license entry for maximum number of resource types. No impact.
            return;
        }

        // A non-numeric entry makes parseInt throw NumberFormatException, which propagates out of
        // initialize.
        int numOfLicResTypes = Integer.parseInt(resourceTypesEntry.trim());

        if (numOfLicResTypes < 0) {
            throw new InvalidLicenseException("Invalid License for resource types - non-negative value must be specified");
        }

        // Nothing is trimmed when the limit is at least the number loaded; for example, a limit of
        // 5 with 5 loaded types returns here.
        if (numOfLicResTypes >= resTypeDescriptors.size()) {
            return;
        }

        // Sorting uses the descriptors' natural ordering, which decides which types stay within
        // the limit.
        Collections.sort(sortedResTypeDescriptors);

        List<String> failedPlugins = new ArrayList<> ();
        // Walks backward from the end and stops above index limit minus one. With 5 loaded and a
        // limit of 3, indices 4 and 3 are dropped and 0 to 2 are kept; with a limit of 0, all are
        // dropped.
        for (int i = sortedResTypeDescriptors.size()-1; i > (numOfLicResTypes - 1); i--) {
            ResourceTypeDescriptor tempResTypeDesc = sortedResTypeDescriptors.get(i);
            String systemId = tempResTypeDesc.getSystemId();
            // The descriptor is taken out of the accepted map but stays in
            // sortedResTypeDescriptors until the next reload clears it.
            ResourceTypeDescriptor descriptor = resTypeDescriptors.remove(systemId);

            logger.debug("Removed " + descriptor.getSystemId() + " from resTypeDescriptors, new size is " + resTypeDescriptors.size());
            addNonLicensedResourceTypeDescriptor(descriptor , numOfLicResTypes);
            failedPlugins.add(descriptor.getPluginId());
         }

        PluginRegistry registry = pluginManager.getRegistry();

        if (failedPlugins.size() > 0) {
            // The plugins of the dropped types are unregistered, in the same way as plugins that
            // failed validation.
            registry.unregister (failedPlugins.toArray(new String[0]));
            logger.debug("Found : " + failedPlugins.size() + " invalid plugins due to a limited number of licenses.");
        }

    }



    private FailureDescriptor validateResourceTypeExtension(Extension extension, IntegrityCheckReport report) {
        List<String> messages = ResourceTypeExtensionValidator.validate(extension, report);
        return prepareFailureDescriptor(extension, messages);
    }

    /**
     * Returns null when there are no messages, and callers treat null as a pass. System id and
     * name are copied only if the extension declares those parameters.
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

            result.setSummaryMessage ("The Plugin Extension has failed basic validation.");
            result.setErrorMessages(messages);
        }

        return result;
    }



    /**
     * The duplicate system-id message is added to the messages from
     * ResourceTypeDescriptorValidator, so one failure descriptor reports every problem at once.
     */
    private FailureDescriptor validateResourceTypeDescriptor(ResourceTypeDescriptor descriptor) {
        FailureDescriptor result = null;

        List<String> messages = ResourceTypeDescriptorValidator.validate(descriptor);
        String systemId = descriptor.getSystemId();

        if (resTypeDescriptors.containsKey (systemId)) {
            messages.add ("The System Id specified is already used by another Resource Type.");
        }


        if (messages.size() > 0) {
            result = new FailureDescriptor();

            result.setPluginId(descriptor.getPluginId());
            result.setExtensionId(descriptor.getExtensionId());
            result.setId (descriptor.getSystemId());
            result.setCreateDate(descriptor.getCreateDate());
            result.setName (descriptor.getName());
            result.setSummaryMessage("Plugin Extension was successfully loaded, but failed validation.");
            result.setErrorMessages(messages);
        }

        return result;


    }

    /**
     * Returns null for an unknown system id, including ids dropped by the license limit; those are
     * available from getNonLicensedDescriptor instead.
     */
    public synchronized ResourceTypeDescriptor getResourceTypeDescriptor (String systemId) {

        ResourceTypeDescriptor result = null;
        ResourceTypeDescriptor descriptor = resTypeDescriptors.get(systemId);

        if (descriptor != null) {
            result = (ResourceTypeDescriptor)descriptor.clone();
        }

        return result;
    }

    /**
     * Order follows the Hashtable's iteration order, not the sorted list; each stored descriptor
     * is passed through clone() before it is added to the result.
     */
    public  synchronized List<ResourceTypeDescriptor> getResourceTypeDescriptors () {

        List<ResourceTypeDescriptor> result = new ArrayList<>();

        for (ResourceTypeDescriptor descriptor : resTypeDescriptors.values()) {
            ResourceTypeDescriptor clone = (ResourceTypeDescriptor)descriptor.clone();
            result.add (clone);
        }

        return result;
    }

    public  synchronized List<ResourceGroupDescriptor> getResourceGroupDescriptors () {

        List<ResourceGroupDescriptor> result = new ArrayList<>();

        for (ResourceGroupDescriptor descriptor : resGroupDescriptors.values()) {
            result.add ((ResourceGroupDescriptor)descriptor.clone());
        }

        return result;
    }

    /**
     * Returns null when the name is not registered.
     */
    public synchronized ResourceGroupDescriptor getResourceGroupDescriptor (String name) {

        if (resGroupDescriptors != null && resGroupDescriptors.containsKey(name))
            return (ResourceGroupDescriptor) resGroupDescriptors.get(name).clone();

        return null;
    }

    /**
     * Includes both validation failures and types reported through
     * addMissingResourceTypeDescriptor.
     */
    public synchronized List<FailureDescriptor> getFailureDescriptors () {

        List<FailureDescriptor> result = new ArrayList<>();

        for (FailureDescriptor descriptor : failedDescriptors) {
            FailureDescriptor clone = (FailureDescriptor)descriptor.clone();
            result.add (clone);
        }

        return result;
    }

    public synchronized List<ResourceTypeDescriptor> getNonLicensedDescriptors () {
        List<ResourceTypeDescriptor> result = new ArrayList<>();

        for (ResourceTypeDescriptor descriptor : nonLicResTypeDescriptors.values()) {
            result.add ((ResourceTypeDescriptor)descriptor.clone());
        }

        return result;
    }

    public synchronized ResourceTypeDescriptor getNonLicensedDescriptor (String systemId) {

        ResourceTypeDescriptor result = null;
        ResourceTypeDescriptor descriptor = nonLicResTypeDescriptors.get(systemId);

        if (descriptor != null) {
            result = (ResourceTypeDescriptor)descriptor.clone();
        }

        return result;
    }

    public synchronized List<FailureDescriptor> getFailedResourceGroupDescriptors() {
        return clone (failedRGDescriptors);
    }

    public synchronized List<FailureDescriptor> getMissingResourceGroups() {
        return clone (missingRGDescriptors.values());
    }

    public synchronized List<FailureDescriptor> getUnacceptedResourceGroupDescriptors() {
        return clone (unacceptedRGDescriptors.values());
    }



    /**
     * Shared by the three resource-group failure getters; the returned list is new, so changing it
     * does not affect the maps or lists stored here.
     */
    private List<FailureDescriptor> clone(Collection<FailureDescriptor> descriptors) {
        List<FailureDescriptor> result = new ArrayList<>();

        for (FailureDescriptor descriptor : descriptors) {
            FailureDescriptor clone = (FailureDescriptor)descriptor.clone();
            result.add (clone);
        }

        return result;
    }

    /**
     * The descriptor is changed in place and then kept; the message includes the licensed count so
     * the user can see the limit that excluded it.
     */
    private void addNonLicensedResourceTypeDescriptor(ResourceTypeDescriptor descriptor, int numOfLicResTypes) {

        String msg = "The Plugin for Resource Type: " + descriptor.getName() + "[" + descriptor.getSystemId() + "] is invalid due to a limited number of licenses: "+ numOfLicResTypes ;

        descriptor.setSummaryMessage(msg);
        nonLicResTypeDescriptors.put (descriptor.getSystemId(), descriptor);
    }

    /**
     * Does nothing when a failure for this system id is already recorded, so one type is never
     * listed twice, whether the earlier entry came from validation or from a previous call.
     */
    public synchronized void addMissingResourceTypeDescriptor(ResourceType resourceType) {

        String systemId = resourceType.getSystemId();
        String name     = resourceType.getName();

        for (FailureDescriptor descriptor : failedDescriptors) {
            if (systemId.equals (descriptor.getId())) {
                return;
            }
        }

        // Unlike validation failures, this entry has no plugin id or extension id, only the
        // resource type's id and name.
        FailureDescriptor descriptor = new FailureDescriptor();

        descriptor.setId(systemId);
        descriptor.setName(name);
        String msg = "The Plugin for Resource Type: " + name + "[" + systemId + "] is missing or is invalid.";
        descriptor.setSummaryMessage(msg);

        failedDescriptors.add (descriptor);

    }

    /**
     * The first report for a name wins; later calls with the same name only log, and any different
     * system id they pass is ignored.
     */
    public synchronized void notifyMissingResourceGroup(String name, String systemID) {

        logger.debug("Missing Resource Group | Name: "+ name + " System ID: " + systemID);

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
     * A new failure entry is created only on the first call for a group name; later calls add
     * their messages to that same entry.
     */
    public synchronized void notifyUnacceptedResourceGroupDescriptor(ResourceGroupDescriptor descriptor, Collection<String> messages) {

        logger.debug("Resource Group Descriptor: "+ descriptor + "\nMessages: " + messages);

        FailureDescriptor failureDesc = unacceptedRGDescriptors.get(descriptor.getName());
        if (failureDesc == null) {
            failureDesc = new FailureDescriptor();
            failureDesc.setName(descriptor.getName());
            failureDesc.setId(descriptor.getSystemId());
            unacceptedRGDescriptors.put(descriptor.getName(), failureDesc);
        }

        failureDesc.addErrorMessages (messages);
    }

    /**
     * Wraps the single message in a collection and delegates, so both overloads share one entry
     * per group name.
     */
    public synchronized void notifyUnacceptedResourceGroupDescriptor(ResourceGroupDescriptor descriptor, String message) {

        logger.debug("Resource Group Descriptor: "+ descriptor + "\nMessage: " + message);


        Collection<String> messages = new ArrayList<>();
        messages.add (message);
        notifyUnacceptedResourceGroupDescriptor(descriptor, messages);
    }


    @Override
    public synchronized void initialize() throws InvalidLicenseException {
        // Delegates while holding this object's lock, so concurrent callers cannot start
        // initialization twice.
        initializeManager();
    }


    @Override
    public synchronized void shutdown() {

        if (pluginManager == null)
            return;

        pluginManager.shutdown();
        pluginManager = null;
        isInitialized = false;

    }


}
