package com.sysavio.workflow.pluginmanager;

import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.core.licensing.LicenseManager;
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

/**
 * The default plugin manager implementation for WatchPoint.
 * {@inheritDoc}
 */

public class WatchPointPluginManager 
implements PluginManagement {

	private static final Logger logger = 
			Logger.getLogger(WatchPointPluginManager.class);
	
	private static final String WATCHPOINT_PLUGIN_ID = "com.sysavio.workflow";
	private static final String RESOURCE_TYPE_EXTENSION_POINT_ID = "resourcetype";
	private static final String RESOURCE_GROUP_EXTENSION_POINT_ID = "resourcegroup";
	
	private static final String RESOURCE_TYPES = "resourceTypes";
  private static final String PMM_LICENSE = "PMMLicense";
	
	/**
	 * Returns the singleton instance of the plugin manager.
	 * 
	 * @return A reference to the plugin manager.
	 */
	public static PluginManagement getInstance() {
		// The instance is whatever the ServiceRegistry holds for PluginManagement. This class
		// keeps no static reference to it.
		return (PluginManagement) 
			ServiceRegistry.getDefault().lookup(PluginManagement.class);
	}
	
	/**
	 * Read and written only inside synchronized start() and stop(), through initializeManager.
	 */
	private boolean isInitialized = false;
	private PluginManager pluginManager;
	/**
	 * Hashtable throws NullPointerException for null keys and values, so every cached descriptor
	 * needs a non-null system id.
	 */
	private Map<String,ResourceTypeDescriptor> resTypeDescriptors = 
		new Hashtable<String,ResourceTypeDescriptor>();
	
	private Map<String,ResourceTypeDescriptor> nonLicResTypeDescriptors = 
		new Hashtable<String,ResourceTypeDescriptor>();	
	/**
	 * Working list used only while checkLicense runs. It is filled during load and emptied at the
	 * end of a license check that reaches the unregister step.
	 */
	List<ResourceTypeDescriptor> sortedResTypeDescriptors = 
		new ArrayList<ResourceTypeDescriptor>();
	
	private Map<String,ResourceGroupDescriptor> resGroupDescriptors = 
		new Hashtable<String,ResourceGroupDescriptor>();
	private List<FailureDescriptor> failedDescriptors = 
		new ArrayList<FailureDescriptor>();
	private List<FailureDescriptor> failedRGDescriptors = 
		new ArrayList<FailureDescriptor>();
	private Map<String, FailureDescriptor> missingRGDescriptors = 
		new HashMap<String, FailureDescriptor>();
	private Map<String, FailureDescriptor> unacceptedRGDescriptors = 
		new HashMap<String, FailureDescriptor>();
	
	
	/**
	 * Constructs an instance of <code>WatchPointPluginManager</code>.
	 * 
	 * @param pluginManager A java plugin manager service for extracting
	 *    descriptor information from plugins.
	 */
	public WatchPointPluginManager(PluginManager pluginManager) {
		this.pluginManager = pluginManager;
	}

	/**
	 * Initializes the plugin manager.
	 * 
	 * @throws InvalidLicenseException 
	 */
	private void initializeManager() throws InvalidLicenseException {
		
		if (this.isInitialized) {
			return; // We're already initialized!
		}

		logger.debug("Initializing the Plugin Manager...");
		// The order matters: resource types must be loaded before checkLicense, because the
		// license check prunes resTypeDescriptors and sortedResTypeDescriptors as they were filled
		// here.
		loadResourceTypeDescriptors();
		loadResourceGroupDescriptors();
		// If this throws, isInitialized stays false, so a later start() runs the whole load again.
		checkLicense();
		
		// Set only after all three steps finish without an exception.
		this.isInitialized = true;
		logger.debug("Finished initializing the Plugin Manager...");
	}
	
	/**
	 * Loads resource type descriptors and caches them for later use.
	 */
	private void loadResourceTypeDescriptors() {
		// Clears the resource type caches before each load so a second start() does not mix old
		// and new results. The resource group caches are cleared in
		// loadResourceGroupDescriptors.
		this.resTypeDescriptors.clear();
		this.failedDescriptors.clear();	
		this.nonLicResTypeDescriptors.clear();
		this.sortedResTypeDescriptors.clear();
		
		//Get the Plugin Manager Registry objects
		logger.debug("Loading the Resource Type Descriptors...");
		PluginRegistry registry = this.pluginManager.getRegistry();
		PathResolver pathResolver =	this.pluginManager.getPathResolver();
		IntegrityCheckReport report = registry.checkIntegrity(
			pathResolver, true);
		
	    //Obtain the extension point associated with "resourcetype"
		ExtensionPoint rtPoint = registry.getExtensionPoint(
			WATCHPOINT_PLUGIN_ID, 
			RESOURCE_TYPE_EXTENSION_POINT_ID);

	    //Initialize a list to contain the invalid plugin IDs
	    List<String> failedPlugins = new ArrayList<String>();
	    
	    //Iterate over the available extensions for the extension point
	    for (final Extension extension: rtPoint.getAvailableExtensions()) {
	    	
	    	// Extension-level checks run before the plugin's class loader is requested and the
	    	// extension is parsed. Only extensions that pass reach the parser.
	    	FailureDescriptor failedDescriptor =
	    		validateResourceTypeExtension(extension, report);
	    	
	    	if (failedDescriptor == null) {
	    		// Load the class loader
	    		PluginDescriptor pluginDesc =
	    			extension.getDeclaringPluginDescriptor();
	    		ClassLoader loader =
	    			this.pluginManager.getPluginClassLoader(pluginDesc);
	    		// Create the resource type descriptor from the extension.
	    		ResourceTypeDescriptor descriptor =
	    			ExtensionParser.parseResourceTypeExtension(extension, 
	    				loader);
	    		// Validate the new descriptor
		    	failedDescriptor = validateResourceTypeDescriptor(descriptor);
		    	
		    	if (failedDescriptor == null) { // Add the descriptor
		    		//Plugin is valid, cache the new resource type descriptor
		    		this.resTypeDescriptors.put(
		    			descriptor.getSystemId(), descriptor);
		    		this.sortedResTypeDescriptors.add(descriptor);
		    	}
	    	}
	    	
	    	// Add the failure descriptor if necessary
	    	if (failedDescriptor != null) {
		    	this.failedDescriptors.add(failedDescriptor);
		    	// A plugin with several failed extensions is added once per failure, so the array
		    	// handed to unregister may hold duplicates.
		    	failedPlugins.add(failedDescriptor.getPluginId());
	    	}
	    }
		//Unregister any invalid plugins
	    if (failedPlugins.size()>0) {
	    	// Failed plugins are removed from the registry in one call after every extension has
	    	// been looked at.
	    	registry.unregister(failedPlugins.toArray(new String[0]));	    	
			logger.debug("Found : " + failedPlugins.size() + " invalid plugins.");
		}

		logger.debug("Finished loading: " + this.resTypeDescriptors.size() + 
				" plugins at startup.");
	}

  /**
   *  Loads the resource group descriptors 
   *  found in the resource group extension point.
   */
  private void loadResourceGroupDescriptors() {
    logger.debug("Loading Resource Group Descriptors...");
    this.resGroupDescriptors.clear();
    this.failedRGDescriptors.clear();
    
    //Get the Plugin Manager Registry objects
    PluginRegistry registry = this.pluginManager.getRegistry();
    PathResolver pathResolver =  this.pluginManager.getPathResolver();
    IntegrityCheckReport report = registry.checkIntegrity(
      pathResolver, true);
    
    //Obtain the extension point associated with "resourcegroup"
    ExtensionPoint rtPoint = registry.getExtensionPoint(
      WATCHPOINT_PLUGIN_ID, 
      RESOURCE_GROUP_EXTENSION_POINT_ID);

    // Initialize a list to contain the invalid plugin IDs
    List<String> failedPluginIDs = new ArrayList<String>();
    
    // Iterate over the available extensions for the extension point
    for (final Extension extension: rtPoint.getAvailableExtensions()) {
    	logger.debug("Extension ID: " + extension.getId().toString());
      FailureDescriptor failedDescriptor =
        ResourceGroupPluginValidator.validateExtension(extension, report);
      
      if (failedDescriptor == null) {
        // Load the class loader
        PluginDescriptor pluginDesc =
          extension.getDeclaringPluginDescriptor();
        ClassLoader loader =
          this.pluginManager.getPluginClassLoader(pluginDesc);
        // Create the resource group descriptor from the extension.
        ResourceGroupDescriptor rgDescriptor =
          ResourceGroupExtensionParser.parse(extension, loader);
        logger.debug("Parsed Res Grp Descriptor: " 
            + rgDescriptor.toString());
        
        // Validate the new resource group descriptor
        failedDescriptor = 
          ResourceGroupPluginValidator.validateDescriptor(
            rgDescriptor, 
            this.resGroupDescriptors.containsKey(rgDescriptor.getName()));
        
        if (failedDescriptor == null) {
          //Plugin is valid, cache the new res grp descriptor
          this.resGroupDescriptors.put(rgDescriptor.getName(), rgDescriptor);
        } else {
        	logger.debug("Resource group description validation failed");
        }
      } else {
        logger.debug("Resource group extension validation failed");
      }
      
      // Add the failure descriptor if necessary
      if (failedDescriptor != null) {
    	logger.debug("Failure Descriptor: " + failedDescriptor.toString());
        this.failedRGDescriptors.add(failedDescriptor);
        failedPluginIDs.add(failedDescriptor.getPluginId());
      }
    }
    //Unregister any invalid plugins
      if (failedPluginIDs.size()>0) {
        registry.unregister(failedPluginIDs.toArray(new String[0]));     
        logger.debug("Found " + failedPluginIDs.size() 
            + " invalid plugins.");
      }

    logger.debug("Finished loading " + this.resGroupDescriptors.size()
        + " Resource Group Descriptors...");
  }
  
  /**
   * Checks the PMM license: whether or not PMM a valid plugin;  
   * if applicable, checks the total number of resource type licenses.
   * @throws InvalidLicenseException 
   */
  private void checkLicense() throws InvalidLicenseException {
	  LicenseManager licManager = LicenseManager.getInstance();
	  
	  //check whether a valid PMM module is licensed
	  String pmmModuleEntry = licManager.getObject(PMM_LICENSE);	 
	  boolean isPMMLicensed = false;
	  // A missing or blank PMMLicense entry counts as licensed. Any other value is licensed only
	  // if it is "true", ignoring case, since Boolean.parseBoolean returns false for everything
	  // else.
	  if (pmmModuleEntry == null || pmmModuleEntry.trim().length() == 0) {
		// PMM module is not specified, default to having the valid PMM module
		isPMMLicensed = true;
	  } else {
	    isPMMLicensed = Boolean.parseBoolean(pmmModuleEntry.trim());
	  }
	  
	  //check whether resource type licenses are specified
	  String resourceTypesEntry = 
		  licManager.getObject(RESOURCE_TYPES);	  
	  List<String> failedPlugins = new ArrayList<String>();
	  
	  // With no resource type limit, only the PMM license can remove a plugin, and only the PM
	  // plugin.
	  if (resourceTypesEntry == null 
	      || resourceTypesEntry.trim().length() == 0) {
	    // No resource type limit; only the PMM license applies
	    if (isPMMLicensed) {
	      return;
	    }
	    removePMMPluginFromLicensedPlugins(failedPlugins);
	  } else {
	    // A non-numeric value makes Integer.parseInt throw NumberFormatException. That exception
	    // is unchecked, so it is not turned into the "Failed to load plugins" RuntimeException in
	    // start().
	    int numOfLicResTypes = Integer.parseInt(resourceTypesEntry.trim());
	    
	    // Zero is accepted and means no resource types other than PM are kept.
	    if (numOfLicResTypes < 0) {
	      throw new InvalidLicenseException("Invalid License for resource types " +
	          "- non-negative value must be specified");
	    }
	    if (!isPMMLicensed) {	      
	      removePMMPluginFromLicensedPlugins(failedPlugins);	      
	      
	      // Rebuilds the working list from the map after PM was removed from it, so the PM
	      // descriptor is no longer in the list passed to removeUnlicensedPlugins.
	      this.sortedResTypeDescriptors = 
	          new ArrayList<ResourceTypeDescriptor>(this.resTypeDescriptors.values());
	      logger.debug("After removing PMM plugin, new sortedResTypeDescriptors.size()=" 
	          + this.sortedResTypeDescriptors.size());
	    }
	    removeUnlicensedPlugins(failedPlugins, numOfLicResTypes);	    
	  }
	  
	  //Unregister any invalid plugins due to PMM or resource type license check failure
	  PluginRegistry registry = this.pluginManager.getRegistry();	
    if (failedPlugins.size()>0) {
      registry.unregister(failedPlugins.toArray(new String[0]));	    	
      logger.debug("Found : " + failedPlugins.size() 
          + " invalid plugins due to a limited license.");
    }
    // The sorted list is only a working copy for the license check and is emptied once the check
    // is done.
    this.sortedResTypeDescriptors.clear();
  }

  /**
   * Keeps the first licensed number of resource types (PMM is not counted)
   * and removes the rest.
   */
  private void removeUnlicensedPlugins(List<String> failedPlugins,
      int numOfLicResTypes) {
    // The ordering comes from the descriptors' own compareTo, so that ordering decides which
    // resource types survive a limited license.
    Collections.sort(this.sortedResTypeDescriptors);    
    int j = 0;
    int count = 0;
    // Keeps the first numOfLicResTypes descriptors in sorted order, skipping "PM" without counting
    // it. For example, with a limit of 2 and sorted ids [A, PM, B, C], j ends at 3 after A, PM and
    // B, and only C is removed. A limit of 0 leaves j at 0, so every non-PM type is removed.
    while (count < numOfLicResTypes && j < this.sortedResTypeDescriptors.size()) {
      ResourceTypeDescriptor tempResTypeDesc = this.sortedResTypeDescriptors.get(j);
      String systemId = tempResTypeDesc.getSystemId();
      if (!systemId.equals("PM")) {
        count++;
      }
      j++;
    }     
    // Everything from j on is over the limit. "PM" entries here are skipped because the PMM
    // license alone decides whether the PM plugin stays.
    for (int i = j; i < this.sortedResTypeDescriptors.size(); i++) {
      ResourceTypeDescriptor tempResTypeDesc = 
        this.sortedResTypeDescriptors.get(i);
      String systemId = tempResTypeDesc.getSystemId();
      if (!systemId.equals("PM")) {
        ResourceTypeDescriptor descriptor = 
          this.resTypeDescriptors.remove(systemId);
        logger.debug("Removed " + descriptor.getSystemId() + " from resTypeDescriptors, " +
            "new size is " + this.resTypeDescriptors.size());	    
        String msg =  
          "The Plugin for Resource Type: " + 
          descriptor.getName() + "[" + descriptor.getSystemId() +
          "] is invalid due to a limited number of licenses: " + 
          numOfLicResTypes;	    	    
        addNonLicensedResourceTypeDescriptor(descriptor, msg);
        failedPlugins.add(descriptor.getPluginId());
      }
    }
  }

  private void removePMMPluginFromLicensedPlugins(List<String> failedPlugins) {
    for (int i = 0; i < this.sortedResTypeDescriptors.size(); i++) {
      ResourceTypeDescriptor tempResTypeDesc = 
        this.sortedResTypeDescriptors.get(i);
      String systemId = tempResTypeDesc.getSystemId();
      // System ids are unique keys in resTypeDescriptors, so at most one "PM" entry exists and the
      // loop stops after the first one.
      if (systemId.equals("PM")) {
        ResourceTypeDescriptor descriptor = 
          this.resTypeDescriptors.remove(systemId);
        logger.debug("Removed " + descriptor.getSystemId() + " from resTypeDescriptors, " +
            "new size is " + this.resTypeDescriptors.size());   
        String msg =  
          "PMM Plugin [" + descriptor.getSystemId() +
          "] is invalid -- no valid PMM license";              
        addNonLicensedResourceTypeDescriptor(descriptor, msg);
        failedPlugins.add(descriptor.getPluginId());
        break;
      }
    }
  }
  
	/**
	 * Validates the general configuration of a resource type extension.
	 * 
	 * @param extension The extension to validate.
	 * @param report An integrity check report for determining whether the
	 *    plugin is valid.
	 * @return null if the extension passes validation; otherwise a failure
	 *    descriptor.
	 */
	private FailureDescriptor validateResourceTypeExtension(
			Extension extension, IntegrityCheckReport report) {
		List<String> messages = ResourceTypeExtensionValidator.validate(
			extension, report);
		return prepareFailureDescriptor(extension, messages);
	}
	
	/**
	 * Generates a resource type plugin failure descriptor from a set of
	 * failure messages and the extension that failed validation.
	 * 
	 * @param extension The extension that needs to be loaded.
	 * @param messages The error message to add to the descriptor.
	 * @return <code>null</code> if no error messages are found. Otherwise
	 *    a failure descriptor.
	 */
	private FailureDescriptor prepareFailureDescriptor(Extension extension,
			List<String> messages) {
		FailureDescriptor result = null;
		// If we have any error messages create the failure descriptor
		if (messages.size()>0) {
			result = new FailureDescriptor();
			result.setPluginId(
				extension.getDeclaringPluginDescriptor().getId());
			result.setExtensionId(extension.getId());
			// Extract any of the core attributes.
			Extension.Parameter param = extension.getParameter(
				"systemId");
			if (param != null) {
				result.setId(param.valueAsString());
			}
			param = extension.getParameter(
				"name");
			if (param != null) {
				result.setName(param.valueAsString());
			}
		
			// Set the rest of the failure descriptor.
			result.setSummaryMessage(
				"The Plugin Extension has failed basic validation.");
			result.setErrorMessages(messages);
		}
		return result;
	}
	
	/**
	 * Validates the resource type descriptor.
	 * 
	 * @param descriptor The descriptor to validate.
	 * @return null if the descriptor passes validation; otherwise, a
	 *    failure descriptor.
	 */
	private FailureDescriptor validateResourceTypeDescriptor(
			ResourceTypeDescriptor descriptor) {
		FailureDescriptor result = null;
		// Perform basic validation on the descriptor.
		List<String> messages = ResourceTypeDescriptorValidator.validate(
			descriptor);
		// Check that the system id is not already in use.
		String systemId = descriptor.getSystemId();
		// The first extension to claim a system id wins. Later extensions with the same id are
		// recorded as failures and their plugins are unregistered.
		if (this.resTypeDescriptors.containsKey(systemId)) {
			// Appends to the list returned by the validator, so that list must accept additions.
			messages.add(
				"The System Id specified is already used by another Resource Type.");
		}
		// If anything has failed create the failure descriptor
		if (messages.size()>0) {
			result = new FailureDescriptor();
			result.setPluginId(descriptor.getPluginId());
			result.setExtensionId(descriptor.getExtensionId());
			result.setId(descriptor.getSystemId());
			result.setCreateDate(descriptor.getCreateDate());
			result.setName(descriptor.getName());
			result.setSummaryMessage(
				"Plugin Extension was successfully loaded, but failed validation.");
			result.setErrorMessages(messages);
		}
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.pluginmanager.PluginManagement#getResourceTypeDescriptor()
	 */
	public synchronized ResourceTypeDescriptor getResourceTypeDescriptor(
			String systemId) {
		ResourceTypeDescriptor result = null;
		ResourceTypeDescriptor descriptor = 
			(ResourceTypeDescriptor) this.resTypeDescriptors.get(systemId);
		if (descriptor != null) {
			// Callers get the result of clone(), never the cached object.
			result = (ResourceTypeDescriptor)descriptor.clone();
		}
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.pluginmanager.PluginManagement#getResourceTypeDescriptors()
	 */
	public synchronized List<ResourceTypeDescriptor> 
	getResourceTypeDescriptors() {
		// Each call builds a new list of clones, so adding to or removing from it does not change
		// the cache.
		List<ResourceTypeDescriptor> result = 
			new ArrayList<ResourceTypeDescriptor>();
		for (ResourceTypeDescriptor descriptor: 
				this.resTypeDescriptors.values()) {
			ResourceTypeDescriptor clone =
				(ResourceTypeDescriptor)descriptor.clone();
				result.add(clone);
		}	
		return result;
	}
	
	/*
   * (non-Javadoc)
   * @see com.sysavio.workflow.pluginmanager.PluginManagement#getResourceGroupDescriptors()
   */
  public synchronized List<ResourceGroupDescriptor> getResourceGroupDescriptors() {
    List<ResourceGroupDescriptor> result = new ArrayList<ResourceGroupDescriptor>();
    for (ResourceGroupDescriptor descriptor : 
      this.resGroupDescriptors.values()) {
      result.add((ResourceGroupDescriptor) descriptor.clone());
    }
    return result;
  }
	
	/*
   * (non-Javadoc)
   * @see com.sysavio.workflow.pluginmanager.PluginManagement#getResourceGroupDescriptor()
   */
  public synchronized ResourceGroupDescriptor getResourceGroupDescriptor(String name) {
    if (this.resGroupDescriptors != null &&
        this.resGroupDescriptors.containsKey(name)) {
      return (ResourceGroupDescriptor) this.resGroupDescriptors
          .get(name).clone();
    }
    return null;
  }
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.pluginmanager.PluginManagement#getFailureDescriptors()
	 */
	public synchronized List<FailureDescriptor> getFailureDescriptors() {
		List<FailureDescriptor> result = new ArrayList<FailureDescriptor>();
		for (FailureDescriptor descriptor: this.failedDescriptors) {
			FailureDescriptor clone =
				(FailureDescriptor)descriptor.clone();
			result.add(clone);
		}	
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.pluginmanager.PluginManagement#getNonLicensedDescriptors()
	 */
	public synchronized List<ResourceTypeDescriptor> getNonLicensedDescriptors() {
		List<ResourceTypeDescriptor> result = 
			new ArrayList<ResourceTypeDescriptor>();
		for (ResourceTypeDescriptor descriptor: 
				this.nonLicResTypeDescriptors.values()) {
			result.add((ResourceTypeDescriptor)descriptor.clone());
		}
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.pluginmanager.PluginManagement#getNonLicensedDescriptor()
	 */
	public synchronized ResourceTypeDescriptor getNonLicensedDescriptor(
			String systemId) {
		ResourceTypeDescriptor result = null;
		ResourceTypeDescriptor descriptor = 
			this.nonLicResTypeDescriptors.get(systemId);
		if (descriptor != null) {
			result = (ResourceTypeDescriptor)descriptor.clone();
		}
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.pluginmanager.PluginManagement#getFailedResourceGroupDescriptors()
	 */
	public synchronized List<FailureDescriptor> 
			getFailedResourceGroupDescriptors() {
		return clone(this.failedRGDescriptors);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.pluginmanager.PluginManagement#getMissingResourceGroups()
	 */
	public synchronized List<FailureDescriptor> 
			getMissingResourceGroups() {
		return clone(this.missingRGDescriptors.values());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.pluginmanager.PluginManagement#getUnacceptedResourceGroupDescriptors()
	 */
	public synchronized List<FailureDescriptor>
			getUnacceptedResourceGroupDescriptors() {
		return clone(this.unacceptedRGDescriptors.values());
	}
	
	/**
	 * Clone utility that will produce a copy of a list of failure descriptors.
	 * 
	 * @param descriptors The descriptors to clone.
	 * @return The array of failure descriptors.
	 */
	private List<FailureDescriptor> clone(
			Collection<FailureDescriptor> descriptors) {
		List<FailureDescriptor> result = new ArrayList<FailureDescriptor>();
		for (FailureDescriptor descriptor: descriptors) {
			FailureDescriptor clone =
				(FailureDescriptor) descriptor.clone();
			result.add(clone);
		}
		return result;
	}
	
	/**
	 * Records a resource type descriptor that was rejected for licensing
	 * reasons, together with the reason.
	 */
	private void addNonLicensedResourceTypeDescriptor(
			ResourceTypeDescriptor descriptor, String msg) {
		// Overwrites the descriptor's summary message with the licensing reason before storing it
		// by system id.
		descriptor.setSummaryMessage(msg);
		this.nonLicResTypeDescriptors.put(descriptor.getSystemId(), descriptor);
	}
	
	public synchronized void addMissingResourceTypeDescriptor(
			ResourceType resourceType) {
		String systemId = resourceType.getSystemId();
		String name = resourceType.getName();
		//If the failed descriptors already contain an entry for this 
		//resource type
		Iterator iterator = this.failedDescriptors.iterator();
		while (iterator.hasNext()) {
			FailureDescriptor descriptor = (FailureDescriptor)iterator.next();
			// Deduplicates by system id against failures from loading and from earlier calls. A
			// resource type that already has a failure keeps that entry unchanged.
			if (systemId.equals(descriptor.getId())) {
				//Already have an error, no need to add another
				return;
			}
		}
		//The resource type is currently in use, but the resource type
		//is missing/invalid.  Create a failure descriptor and add it to the
		//list of failure descriptors.
		FailureDescriptor descriptor = new FailureDescriptor();
		descriptor.setId(systemId);
		descriptor.setName(name);
		String msg = 
			"The Plugin for Resource Type: " + 
			name + "[" + systemId +
			"] is missing or is invalid.";

		descriptor.setSummaryMessage(msg);
		// Entries added here are dropped by the next loadResourceTypeDescriptors, which clears
		// failedDescriptors.
		this.failedDescriptors.add(descriptor);
	}

	/**
	 * Notifies the registry that a resource group is missing from the
	 * plugin manager.  If the resource group is missing a descriptor is
	 * created to inform the end-user about it.
	 * 
	 * @param name The name of the missing resource group.
	 * @param systemID The system id of the missing resource group.
	 */
	public synchronized void notifyMissingResourceGroup(
	    String name, String systemID) {
	  logger.debug("Missing Resource Group | Name: " + name + 
	      " System ID: " + systemID);
	  // Keyed by name. The first call for a name fixes its system id and message, and later calls
	  // for the same name change nothing.
	  FailureDescriptor failureDesc = this.missingRGDescriptors.get(name);
	  if (failureDesc == null) {
	    failureDesc = new FailureDescriptor();
	    this.missingRGDescriptors.put(name, failureDesc);
	    failureDesc.setId(systemID);
	    failureDesc.setName(name);
	    failureDesc.addErrorMessage("Plugin is missing.");
	  }
	}
	
	/**
	 * Notifies the registry that a resource group extension has been 
	 * loaded but is currently unacceptable to the plugin manager for
	 * some reason.  This will add a failure descriptor.
	 * 
	 * @param descriptor A valid resource group descriptor that we tried to use.
	 * @param messages A collection of standardized error messages to explain why.
	 */
	public synchronized void notifyUnacceptedResourceGroupDescriptor(
			ResourceGroupDescriptor descriptor,
			Collection<String> messages) {
		logger.debug("Resource Group Descriptor: " + descriptor 
				+ "\nMessages: " + messages);
    FailureDescriptor failureDesc = this.unacceptedRGDescriptors.get
        (descriptor.getName());
    if (failureDesc == null) {
      failureDesc = new FailureDescriptor();
      failureDesc.setName(descriptor.getName());
      failureDesc.setId(descriptor.getSystemId());
      this.unacceptedRGDescriptors.put(descriptor.getName(), failureDesc);
    }
    // Messages build up across calls for the same name. The name and system id come from the first
    // call only.
    failureDesc.addErrorMessages(messages);
	}
	
	/**
	 * This method is a simplified version of
	 * {@link #notifyUnacceptedResourceGroupDescriptor(ResourceGroupDescriptor, Collection)}
	 * @param descriptor A valid resource group descriptor that we tried to use.
	 * @param message An error message to explain why the resource group is unacceptable.
	 */
	public synchronized void notifyUnacceptedResourceGroupDescriptor(
     ResourceGroupDescriptor descriptor, String message) {
		logger.debug("Resource Group Descriptor: " + descriptor 
				+ "\nMessage: " + message);
	  Collection<String> messages = new ArrayList<String>();
	  messages.add(message);
	  notifyUnacceptedResourceGroupDescriptor(descriptor, messages);
	}
	
	
	/**
	 * Starts the service by loading the plugins and checking the license.
	 */
	public synchronized void start() {
		try {
			this.initializeManager();
		} catch (InvalidLicenseException e) {
			// InvalidLicenseException is wrapped so start() can keep a signature without checked
			// exceptions.
			throw new RuntimeException("Failed to load plugins", e);
		}
	}

	/**
	 * Stops the service.
	 */
	public synchronized void stop() {
		if (!this.isInitialized) {
			return; // No-op
		}
		// Only clears the flag. The caches stay filled and are read by the getters until the next
		// start() reloads them.
		this.isInitialized = false;
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.core.service.Service#getServiceName()
	 */
	@Override
	public String getServiceName() {
		return "Plugin Management";
	}
}
