package com.sysavio.workflow.web.tag;

import com.sysavio.workflow.auth.IUserProvider;
import com.sysavio.workflow.auth.User;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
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
import java.util.Iterator;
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
 * A tag that will invoke the method that is passed to it as a parameter in order to set attributes to the request context. The method has to be defined in this class 
 *
 */
public class PageLoader extends TagSupport{
	
	private static final long serialVersionUID = 7602506287776510309L;
	private String methodName;
	
	private static final Logger logger = Logger.getLogger(PageLoader.class);
	private static final String UI_PLUGIN_NAME = "com.sysavio.workflow.ui";
	private static final String USER_PROVIDER_EXTENSION_POINT = "users";
	
	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @param methodName the methodName to set
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Loads the required data based on the method that is passed to it
	 */
	@Override
	public int doStartTag() {
		try {
			// Only public no-argument methods are found, so each page loader method must stay
			// public and parameterless. A null or unknown name, or a failing loader, is only
			// logged and the page still renders without the attributes.
			this.getClass().getMethod(this.getMethodName(), new Class[0]).invoke(this, new Object[0]);
		}
		catch(Exception exception) {
			logger.error("Exception occured during page initialization", exception);
		}
		
		// The tag has no body to render; its only effect is setting request attributes.
		return SKIP_BODY;
	}

	/**
	 * Loads the data for the work order search page based on the configured page config
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public void loadWorkOrderSearchData()  throws Exception{
		logger.debug("loadWorkOrderSearchData()-->Starting");
		Page page = WorkflowPageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE, PageConfigHelper.getPageConfigFile());
		pageContext.getRequest().setAttribute("page", page);
		logger.debug("loadWorkOrderSearchData()-->Ending");
	}

	/**
	 * Loads the templates that are available to the work order to be run on in the work order form page
	 */
	@SuppressWarnings("unused")
	public void loadTemplates(){		
		Collection<String> templates;
		Collection<ProcessPriority> priorities;
		
        ITemplateLoaderService templateService=(ITemplateLoaderService)ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);        
        
        templates = templateService.getAllTemplateNames();    
        priorities = java.util.Arrays.asList(ProcessPriority.values());

        pageContext.getRequest().setAttribute("templates.list", templates);
        pageContext.getRequest().setAttribute("priorities.list", priorities);
	}
	
	/**
	 * Prefetch all the required data for the resource type and resource group combo boxes
	 */
	@SuppressWarnings("unused")
	public void loadResourceGroupsAndTypes() {
		try {
			cacheRequiredData();
		}
		catch(Exception ex) {
			logger.error("Exception when pre-fetching required data for resource form: " + ex.getMessage(), ex);
		}
	} 
	
	
	/**
	 * Types are resolved first because the chosen type id decides which groups and human users are
	 * loaded.
	 */
	private void cacheRequiredData() throws Exception{
		// Get the resource type that is either selected in the form or default to be the first one
		ResourceManagement resourceManager = (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		
		Object formObj=pageContext.getRequest().getAttribute("resourceForm");
    	ResourceForm form=formObj instanceof ResourceForm ? (ResourceForm)formObj : null;
    	
		// This can only be true when the form is non-null, which makes the form access in
		// cacheResourceTypes safe.
		boolean isUpdate=isResourceUpdate(form);		
		
		long currentTypeId= cacheResourceTypes(form, isUpdate);
		
    	ResourceType resourceType=currentTypeId != -1 ? resourceManager.getResourceType(currentTypeId) : null;
    	   	
    	cacheResourceGroups(form, currentTypeId);
    	
    	cacheHumanUsers(resourceType);	    
	}
	
	
	/**
	 * Returns the selected type id, or the first listed type when none matches, or -1 when there
	 * are no types.
	 */
	private long cacheResourceTypes(ResourceForm form, boolean isUpdate) throws Exception{
		// Populates the resource types
		Map<String, String> resourceTypeNames=new HashMap<String, String>();
		long currentResourceTypeId=-1;
		
		ResourceManagement resourceManager = (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);		
		
		List<ResourceType> resourceTypes=resourceManager.getAllResourceTypes();
		for (Iterator<ResourceType> iterator = resourceTypes.iterator(); iterator.hasNext();) {
			ResourceType resourceType = (ResourceType) iterator.next();
			String typeId = String.valueOf(resourceType.getId());
			String name = resourceType.getName();
			
			resourceTypeNames.put(typeId, name);
			
			if (form!=null && typeId.equals(form.getResourceTypeId()))
				currentResourceTypeId=resourceType.getId();
		}
		
  		// Keeps the current type selectable when editing a resource whose type is no longer
  		// listed. A missing or unknown type id falls back to the first type below.
  		if (isUpdate && !resourceTypeNames.containsKey(form.getResourceTypeId())){
  			// It means that the current resource type of this resource has been deleted from the system. Add it to the resource types
			try {
				long formTypeId=Long.parseLong(form.getResourceTypeId());
				ResourceType resourceType=resourceManager.getResourceType(formTypeId);
				currentResourceTypeId=formTypeId;
				resourceTypeNames.put(form.getResourceTypeId(), resourceType.getName());
			} catch (NumberFormatException | FinderException ex) {
			}
    	}

    	resourceTypeNames=CommonUtils.sort(resourceTypeNames);
    	pageContext.getRequest().setAttribute("RESOURCETYPES", resourceTypeNames);
    	
  		// Falls back to the first key in the order CommonUtils.sort returns.
  		if (currentResourceTypeId==-1 && resourceTypeNames.size()>0){
    		String value=resourceTypeNames.entrySet().iterator().next().getKey();
    		currentResourceTypeId=Long.parseLong(value);
    	}
  		
  		return currentResourceTypeId;
	}

	private void cacheResourceGroups(ResourceForm form, long resourceTypeId){
		logger.debug("Caching Resource Groups for resource type: " + resourceTypeId);
		// Distinct functional types; a null type is stored as "" so groups without one share one
		// entry.
		List<String> functionalTypes=new ArrayList<String>();
    	String currentFunctionalType=form!=null ? form.getFunctionalType() : null;
		ResourceManagement resourceManager = (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		
    	List<ResourceGroup> groups=resourceManager.getResourceGroupsByResourceType(resourceTypeId);
    	for (ResourceGroup group : groups) {
			String functionalType=group.getFunctionalType();
			if (functionalType==null)
				functionalType="";
			
			if (!functionalTypes.contains(functionalType))
				functionalTypes.add(functionalType);
		}
    	
    	// Guarantees at least one entry so get(0) below cannot fail.
    	if (functionalTypes.size()==0)
    		functionalTypes.add("");
    	
    	Collections.sort(functionalTypes);    
    	// A null or stale selection falls back to the first type after sorting.
    	if (!functionalTypes.contains(currentFunctionalType)){
    		// If the functional type does not exist currently in the pre-loaded ones, set it to the first one for loading
    		currentFunctionalType=functionalTypes.get(0);
    	}

    	// Get teh resource groups and filter them based on the current selected functional type
    	Map<String, String> filteredGroupNames=new HashMap<String, String>();
        // Only groups of the chosen functional type go into the combo box.
        for (ResourceGroup group : groups) {
			String functionalType=group.getFunctionalType();
			if (functionalType==null)
				functionalType="";
			
			if (functionalType.equals(currentFunctionalType)){
				String groupId = String.valueOf(group.getId());
				String name = group.getName();
				
				filteredGroupNames.put(groupId, name);
			}
		}
    	filteredGroupNames=CommonUtils.sort(filteredGroupNames);
    	
    	// Set the lists as request attributes to be used in the tag lib
    	pageContext.getRequest().setAttribute("FUNCTIONALTYPES", functionalTypes);
    	pageContext.getRequest().setAttribute("RESOURCEGROUPS", filteredGroupNames);
	}

	private void cacheHumanUsers(ResourceType resourceType) {
		Set<User> humanUsers=new HashSet<User>();
		// The human flag depends only on the type's system id being "04". A null type counts as
		// not human.
		boolean isHumanType=resourceType!=null ? "04".equals(resourceType.getSystemId()) : false;		
		   
        try {
	        if (isHumanType){
	        	humanUsers=getUsersWithUserTasksPermissions();
	        }
        } catch (Exception ex) {
        	logger.error("Exception when fetching Human Users for Resource Form bean: " + ex.getMessage(), ex);
        }

        // Both attributes are always set, with an empty set when the type is not human or the
        // lookup fails.
        pageContext.getRequest().setAttribute("ISHUMANRESOURCETYPE", isHumanType);
        pageContext.getRequest().setAttribute("HUMANRESOUCES", humanUsers);
	}

	private SortedSet<User> getUsersWithUserTasksPermissions(){
		IUserProvider userProvider = getUserProvider();
		// No provider yields an empty sorted set rather than null.
		if (userProvider != null)
			return userProvider.getUsersWithUserTaskPermissions();
		else
			return new TreeSet<User>();
	}

	/**
	 * Returns null when the extension point cannot be read, has no extensions, or the provider
	 * cannot be built.
	 */
	private IUserProvider getUserProvider() {
		PluginManager pluginManager =
				Platform.getPlatform().getPluginManager();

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
		}
		if (extensions.size() > 1) {
			logger.warn("More than one User Provider specified. The first one will be used. Check the plugins configuration.");
		}

		// With several providers, the first in iteration order wins.
		Extension firstExtension = extensions.iterator().next();

		return getUserProviderInstance(pluginManager, firstExtension);
	}

	private Collection<Extension> getUserProviderExtensions(
			PluginManager pluginManager) throws PluginLifecycleException {
		PluginRegistry pluginRegistry = pluginManager.getRegistry();

		// The result is unused; the call is made for its effect on the UI plugin before its
		// extension point is read.
		pluginManager.getPlugin(UI_PLUGIN_NAME);
		ExtensionPoint extentionPoint = pluginRegistry
				.getExtensionPoint(UI_PLUGIN_NAME, USER_PROVIDER_EXTENSION_POINT);

		@SuppressWarnings("unchecked")
		Collection<Extension> extensions = extentionPoint
				.getAvailableExtensions();

		return extensions;
	}

	private IUserProvider getUserProviderInstance(
			PluginManager pluginManager, Extension extention) {
		// The class is loaded through the declaring plugin's class loader so it resolves within
		// that plugin.
		PluginDescriptor plugin = extention.getDeclaringPluginDescriptor();
		ClassLoader loader = pluginManager.getPluginClassLoader(plugin);

		try {
			@SuppressWarnings("rawtypes")
			Class pluginClass = loader.loadClass(extention.getParameter("class").valueAsString());
			@SuppressWarnings("rawtypes")
			Constructor ctor = null;
			try {
				ctor = pluginClass.getConstructor(new Class[] { HttpServletRequest.class });
			} catch (NoSuchMethodException noSuchMethod) {
				// No request constructor; the no-argument constructor is used below.
			}
			if (ctor != null) {
				// A constructor taking the current request is used when one exists.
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
	 * An update means the form carries a numeric id of 0 or more. For example "12" gives true,
	 * while "-1", "abc" or null give false.
	 */
	private boolean isResourceUpdate(ResourceForm form) {
		boolean isUpdate=false;

		if (form != null && form.getId()!=null){
			try {
				long resourceId = Long.parseLong(form.getId());
				isUpdate=resourceId>=0;
			}
			catch(Exception ex){}
		}

		return isUpdate;
	}
}
