package com.sysavio.workflow.web.tag;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.auth.IUserProvider;
import com.sysavio.workflow.auth.User;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.web.common.StaticCodes;
import com.sysavio.workflow.web.formbeans.ResourceForm;
import com.sysavio.workflow.web.page.Page;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.PageConfigHelper;
import com.sysavio.workflow.web.util.WorkflowPageConfig;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

/**
 * This class is responsible for loading necessary data into the page before
 * rendering the page.
 * 
 * 
 */
public class PageLoader extends TagSupport {

    private static final long serialVersionUID = 7602506287776510309L;
    private String methodName;
    private static final Logger logger = new TitleWoContextLogger(Logger
            .getLogger(PageLoader.class));
    
    private static final String UI_PLUGIN_NAME = "com.sysavio.workflow.ui";
    private static final String USER_PROVIDER_EXTENSION_POINT = "users";

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Invokes the public no-argument method named by methodName on this tag.
     * 
     * @return int
     */
    public int doStartTag() {

        // methodName must name a public no-argument method of this class. A missing method, or one
        // that throws, is only logged, and the page still renders.
        try {
            getClass().getMethod(getMethodName(), (Class[]) null).invoke(this,
                    (Object[]) null);
        } catch (Exception exception) {
            logger.error("Exception occured during page initialization",exception);
        }
        // The tag body is never evaluated.
        return SKIP_BODY;
    }

    /**
     * This method loads required data for work order search page into the
     * request.
     * 
     * @throws Exception
     *             runtime exception
     */
    public void loadWorkOrderSearchData() throws Exception {
        logger.debug("loadWorkOrderSearchData()-->Starting");

        Page page = WorkflowPageConfig.getInstance().getPage(
                StaticCodes.WORKORDER_SEARCH_PAGE,
                PageConfigHelper.getPageConfigFile());
        pageContext.getRequest().setAttribute("page", page);
        
        logger.debug("loadWorkOrderSearchData()-->Ending");
    }

    /**
     * Loads template list, all activated templates are loaded
     * 
     */
    public void loadTemplates() {
        
    	ITemplateService templateManangement = (ITemplateService) ServiceRegistry
        	.getDefault().lookup(ITemplateService.class);
    	Collection<String> templates = templateManangement
                .getAllActivatedTemplateNames();
    	
    	// Every ProcessPriority value is offered, in declaration order.
    	Collection<ProcessPriority> priorities = Arrays.asList(ProcessPriority.values());
    	
        pageContext.getRequest().setAttribute("templates.list", templates);
        pageContext.getRequest().setAttribute("priorities.list", priorities);
        
    }

    /**
     * This method loads required data for All Resource pages into the request.
     * 
     */
    public void loadResourceGroupsAndTypes() {

    	try {
    		// Failures are logged, so the page renders with whatever request attributes were set
    		// before the error.
    		cacheRequiredData();
    	} catch (Exception ex) {
    		logger.error("Exception when pre-fetching required data for resource form: " + ex.getMessage(), ex);
    	}
    }

    /**
     * Gets all required data for the resource form bean
     *
     * @throws Exception if any error occurs
     */
    private void cacheRequiredData() throws Exception {
    	
    	ResourceManagement resourceManager =
    		(ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);

		Object formObj = pageContext.getRequest().getAttribute("resourceForm");
		// Anything other than a ResourceForm under "resourceForm", including no attribute, is
		// treated as no form.
		ResourceForm form = (formObj instanceof ResourceForm) ? (ResourceForm) formObj : null;
		
		boolean isUpdate = isResourceUpdate(form);
    	// Types are cached first because the chosen type id decides which groups and human users
    	// are loaded next.
    	long currentTypeId = cacheResourceTypes(form, isUpdate);
    	// -1 means no resource type exists, so there is nothing to look up.
    	ResourceType resourceType = (currentTypeId != -1) ?
    			resourceManager.getResourceType(currentTypeId) : null;

    	cacheResourceGroups(form, currentTypeId); //populate resource groups for the resource type, using user selection if possible
    	
    	cacheHumanUsers(resourceType); //populate human resources for the resource type (cache empty if the resource type is not for human tasks)
    }
    
    /**
     * Caches resource types in the request and additionally returns the id of the current resource type
     * corresponding to the form.
     * All resource types from the Resource Management System are added.
     * 
     * @param form resource form being displayed (populated if it's an update)
     * @param isUpdate		whether the resource is being updated
     * @return current resource type id, -1 if none
     * @throws Exception if any error occurs
     */
    private long cacheResourceTypes(ResourceForm form, boolean isUpdate) throws Exception {
    	Map<String , String> resourceTypeNames = new HashMap<String , String>();
	    long currentResourceTypeId = -1;
	    
	    ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry
				.getDefault().lookup(ResourceManagement.class);

		for (ResourceType resourceType : resourceManager.getAllResourceTypes()) {
		    String typeId = String.valueOf(resourceType.getId());
		    String name = resourceType.getName();
		    
		    resourceTypeNames.put(typeId, name);
		    
		    // Ids are compared as strings, e.g. type id 7 matches form value "7" but not "07".
		    if (form != null && typeId.equals(form.getResourceTypeId())) {
		    	currentResourceTypeId = resourceType.getId();
		    }
		}
		
		// isResourceUpdate is true only for a non-null form, so form is set here. The removed type
		// is fetched by id so the update still shows it. A missing or unknown id falls back to the
		// first type below.
		if (isUpdate && !resourceTypeNames.containsKey(form.getResourceTypeId())) {
		    //the update form refers to a resource type which no longer exists
		    //in order to prevent update failure we add it to the displayed set
			try {
				long formTypeId = Long.parseLong(form.getResourceTypeId());
				ResourceType resourceType = resourceManager.getResourceType(formTypeId);
				currentResourceTypeId = formTypeId;
				resourceTypeNames.put(form.getResourceTypeId(), resourceType.getName());
			} catch (NumberFormatException | FinderException ex) {
			}
		}

		//sort the resource type names
		resourceTypeNames = CommonUtils.sort(resourceTypeNames);
		
		//Add the list of resources to the request so that it can be referenced by the
		//UI components.
		pageContext.getRequest().setAttribute("RESOURCETYPES", resourceTypeNames);
		
		// When nothing matched, the first entry of the sorted map becomes the default selection.
		if (currentResourceTypeId == -1 && resourceTypeNames.size() > 0) {		    
		    String value = resourceTypeNames.entrySet().iterator().next().getKey();
		    currentResourceTypeId = Long.parseLong(value); 
		}
		
		return currentResourceTypeId;
    }
    
    /**
     * Caches resource groups in the request.
     * Only the groups matching the currently selected resource type are added.
     * Also functional types of the resource groups are added.
     * 
     * @param form 		the user selection (populated only for updates)
     * @param resourceTypeId	the user selection for the resource type (could be -1)
     */
	private void cacheResourceGroups(ResourceForm form, long resourceTypeId) {
	    logger.debug("Caching Resource Groups for resource type: " + resourceTypeId);
	    
	    List<String> functionalTypes = new ArrayList<String>();
	    
	    //find which functional type is currently selected
	    String currentFunctionalType = (form != null) ? form.getFunctionalType() : null;
	    
	    ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry
				.getDefault().lookup(ResourceManagement.class);
	    
	    //find all resource groups associated with the selected resource type
	    List <ResourceGroup> groups = resourceManager.getResourceGroupsByResourceType(resourceTypeId);
		
		//collect all functional types available from the resource groups
		for (ResourceGroup group : groups) {
		    String functionalType = group.getFunctionalType();
		    // A null functional type is treated as the empty string, the "unassigned" entry. The
		    // filter loop below does the same, so the two loops agree.
		    if (functionalType == null) functionalType = "";
		    if (!functionalTypes.contains(functionalType)) {
		        functionalTypes.add(functionalType);
		    }
		}
		//create empty entry i.e. "unassigned" type
		if (functionalTypes.size() == 0) {
		    // Keeps the list non-empty so functionalTypes.get(0) below cannot fail.
		    functionalTypes.add("");
		}
		//sort the functional type names alphabetically
		Collections.sort(functionalTypes);
		
		//set default current functional type if necessary
		if (!functionalTypes.contains(currentFunctionalType)) {
		    // Falls back to the first type in sorted order. The empty "unassigned" entry sorts
		    // first when present, e.g. ["", "ingest"] selects "".
		    currentFunctionalType = functionalTypes.get(0);
		}

		Map<String, String> filteredGroupNames = new HashMap<String, String>();
		for (ResourceGroup group : groups) {
		    //filter resource group list to match selected functional type
		    String functionalType = group.getFunctionalType();
		    if (functionalType == null) functionalType = "";
			// Only groups of the selected functional type are offered.
			if (functionalType.equals(currentFunctionalType)) {
			    String groupId = String.valueOf(group.getId());
			    String name = group.getName();
			    
			    filteredGroupNames.put(groupId, name);
			}
		}

		//sort the resource group names
		filteredGroupNames = CommonUtils.sort(filteredGroupNames);
		
		//Add the list of resources to the request so that it can be referenced by the
		//UI components.
		pageContext.getRequest().setAttribute("FUNCTIONALTYPES", functionalTypes);
		pageContext.getRequest().setAttribute("RESOURCEGROUPS", filteredGroupNames);
	}
	
	/**
	 * Caches human users in the request.
	 * 
	 * @param resourceType	the user selection (or null)
	 */
	private void cacheHumanUsers(ResourceType resourceType) {
	    Set<User> humanUsers = new HashSet<User>();
	    // Human users are loaded only when the type's system id is "04". A null type or any other
	    // id stores an empty set.
	    boolean isHumanType = (resourceType != null) ? "04".equals(resourceType.getSystemId()) : false;
	    try {
		    if (isHumanType) {
		    	humanUsers = getUsersWithUserTasksPermissions();
		    	
		    }
	    } catch (Exception ex) {
	    	logger.error("Exception when fetching Human Users for Resource Form bean: " + ex.getMessage(), ex);
	    }
	    
		// Both attributes are always set, even when fetching users failed.
		pageContext.getRequest().setAttribute("ISHUMANRESOURCETYPE", isHumanType);
		pageContext.getRequest().setAttribute("HUMANRESOUCES", humanUsers);
	}

	/**
	 * Returns the sorted set of users with at least one user task permission,
	 * as supplied by the configured user provider.
	 * 
	 * @return sorted set of users with at least one user task permission, not null.
	 */
	private SortedSet<User> getUsersWithUserTasksPermissions() {
		IUserProvider userProvider = getUserProvider();
		if (userProvider != null) {
			try {
			    // When there is no provider or the provider throws, an empty TreeSet is returned
			    // instead.
			    return userProvider.getUsersWithUserTaskPermissions();
			} catch (Exception e) {
			    logger.warn("fail to get user from neptune: " + e.getLocalizedMessage());
			}
		}
		return new TreeSet<User>();
	}
	

	/**
	 * Retrieves the UserProvider defined in the plug-in configuration.
	 * In case there are more than one configured extension defining a UserProvider,
	 * only the first extension is used to create the provider.
	 * 
	 * @return the user provider or null if there are no extensions to create it.
	 */
	private IUserProvider getUserProvider() {
		PluginManager pluginManager = Platform.getPlatform().getPluginManager();
		 
		Collection<Extension> extensions;
		try {
			extensions = getUserProviderExtensions(pluginManager);
		} catch (Exception e) {
			logger.warn("It wasn't possible to load the User Provider extension.", e);
			return null;
		}
		
		if (extensions.size() == 0) {
			logger.debug("No User Provider plugin defined.");
			return null;
		} else {
			if (extensions.size() > 1) {
				logger.warn("More than one User Provider specified. The first one will be used. Check the plugins configuration.");
			}
			
			// Iteration order of the collection decides which extension counts as first.
			Extension firstExtension = extensions.iterator().next();

			//We should write at least one unit test to check if 
			//places like this (that use a number of Plugin related APIs) are exposed to incompatibility 
			//issues across minor version upgrades of the individual products.
			return getUserProviderInstance(pluginManager, firstExtension);
		}
	}

	/**
	 * Returns a collection of user provider extensions defined in the plug-in configuration.
	 * @param pluginManager an instance of {@link PluginManager}
	 * @return a collection of user provider extensions currently available
	 * @throws {@link PluginLifecycleException} in case a plugin is broken.
	 */
	private Collection<Extension> getUserProviderExtensions(PluginManager pluginManager) throws PluginLifecycleException {
		PluginRegistry pluginRegistry = pluginManager.getRegistry();
		// The result is unused. The call is made for its effect on the UI plugin and throws
		// PluginLifecycleException if that plugin cannot be activated.
		pluginManager.getPlugin(UI_PLUGIN_NAME);	
		ExtensionPoint extentionPoint = pluginRegistry.getExtensionPoint(UI_PLUGIN_NAME, USER_PROVIDER_EXTENSION_POINT);
		Collection<Extension> extensions = extentionPoint.getAvailableExtensions();
		return extensions;
	}
	
	/**
	 * Creates an instance of the {@link IUserProvider} based on the extension provided.
	 * If no instance could be created, null is returned.
	 * @param pluginManager An instance of {@link PluginManager}
	 * @param extension The plug-in extension to create a user provider instance.
	 * @return An instance of {@link IUserProvider} or null.
	 */
	private IUserProvider getUserProviderInstance(PluginManager pluginManager, Extension extension) {
		PluginDescriptor plugin = extension.getDeclaringPluginDescriptor();
		// Uses the declaring plugin's class loader so classes private to that plugin resolve.
		ClassLoader loader = pluginManager.getPluginClassLoader(plugin);
		
		try {
			// The extension must declare a "class" parameter naming the provider implementation.
			Class<?> pluginClass = loader.loadClass(extension.getParameter("class").valueAsString());		
			// Unfortunately it is not possible to use 'newInstance' because of the constructor
			Constructor<?> ctor;
			try {
				// getConstructor finds only public constructors, so a non-public request
				// constructor falls back to the no-argument one.
				ctor = pluginClass.getConstructor(new Class[] { HttpServletRequest.class });
			} catch (NoSuchMethodException e) {
				ctor = null;
			}
			
			//If there is a constructor that accepts an HttpServletRequest parameter we pass the request as parameter, otherwise
			//we call the default constructor.
			if (ctor != null) {
				return (IUserProvider) ctor.newInstance(new Object[] { (HttpServletRequest)pageContext.getRequest() });
			} else {
				return (IUserProvider) pluginClass.newInstance();
			}
		} catch (Exception e) {
			logger.warn("It wasn't possible to load the User Provider plugin.", e);
			return null;
		}		
	}

	/**
	 * Checks whether the form processed relates to a resource update
	 * @param form the resource form, may be null
	 * @return true if it is an update
	 */
	private boolean isResourceUpdate(ResourceForm form) {
		boolean isUpdate = false;
		
		if (form != null && form.getId() != null) {
		    try {
				// Only a numeric id of 0 or more marks an update. A non-numeric id that parseLong
				// rejects, or a negative one, means a new resource.
				long resourceId = Long.parseLong(form.getId());
				isUpdate = resourceId >= 0;
		    } catch (Exception e){}
		}
		
		return isUpdate;
	}
}
