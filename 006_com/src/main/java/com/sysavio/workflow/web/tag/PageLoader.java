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

import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

/**
 * This class is used to initialize the data for a page.Use the method
 * attribute to give the method name of the required method.
 * 
 */

public class PageLoader extends TagSupport {

    private static final long serialVersionUID = 7602506287776510309L;

	/**
	 * static instance of logger to log activities & errors
	 */
    private static final Logger logger = Logger.getLogger(PageLoader.class);

    /**
     * Must name a public no-arg method of this class; doStartTag() calls it reflectively.
     */
    private String methodName;

    private static final String UI_PLUGIN_NAME = "com.sysavio.workflow.ui";
    private static final String USER_PROVIDER_EXTENSION_POINT = "users";

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Invokes the given methodName on start tag
     */
    public int doStartTag() {
        try {
            // getMethod sees only public methods, so private helpers such as cacheRequiredData()
            // cannot be targeted. An unknown name or an exception inside the method is only
            // logged, and the page renders without the attributes.
            this.getClass().getMethod(getMethodName(), (Class[]) null).invoke(this, (Object[]) null);
        } catch (Exception exception) {
            logger.error("Exception occured during page initialization", exception);
        }
        // The tag never evaluates its body; it only sets request attributes.
        return TagSupport.SKIP_BODY;
    }

    /**
     * Loads the page configurations into the request
     * 
     * @throws Exception
     */
    public void loadWorkOrderSearchData() throws Exception {

        logger.debug("loadWorkOrderSearchData()-->Starting");
        Page page = WorkflowPageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE,
                        PageConfigHelper.getPageConfigFile());
        pageContext.getRequest().setAttribute("page", page);
        logger.debug("loadWorkOrderSearchData()-->Ending");
    }


    /**
	 * Loads information about template and priorities into request
	 * 
     */
    public void loadTemplates() {

    	Collection<String> templates	=   ((ITemplateLoaderService)ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class)).getAllTemplateNames();
        Collection<ProcessPriority> priorities = Arrays.asList(ProcessPriority.values());
        pageContext.getRequest().setAttribute("templates.list", templates);
        pageContext.getRequest().setAttribute("priorities.list", priorities);
    }
    
    /**
     * Errors are logged with their message here, so the form still renders without the attributes
     * that were not set.
     */
    public void loadResourceGroupsAndTypes() {
        try {
            cacheRequiredData();
        }
        catch (Exception ex) {
            logger.error("Exception when pre-fetching required data for resource form: "+ex.getMessage(), ex);
        }
    }

    /**
     * Caches the required List and Maps of data to be used in the Resource Form. 
     * @throws Exception
     */
    private void cacheRequiredData() throws Exception {

    	ResourceManagement resourceManager = (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);
    	
        Object formObj = pageContext.getRequest().getAttribute("resourceForm");
        // An absent attribute, or one of another type, is treated as no form (a new resource).
        ResourceForm form = (formObj instanceof ResourceForm) ? (ResourceForm) formObj : null;

        boolean isUpdate = isResourceUpdate(form);

        // Caches all the Resource Types
        long currentTypeId = cacheResourceTypes(form, isUpdate);

        // Caches the Resource Groups and Types
        ResourceType resourceType = (currentTypeId != -1) ? resourceManager.getResourceType(currentTypeId) : null;
        cacheResourceGroups(form, currentTypeId);

        // Caches the Human Users
        cacheHumanUsers(resourceType);
    }

    /**
     * Caches the Resource Types map on the Request attributes
     * @param form
     * @param isUpdate
     * @return the current Resource Type Id
     * @throws Exception
     */
    private long cacheResourceTypes(ResourceForm form, boolean isUpdate) throws Exception {
        Map<String, String> resourceTypeNames = new HashMap<String, String>();
        long currentResourceTypeId = -1L;
        ResourceManagement resourceManager = (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        
        List<ResourceType> resourceTypes = resourceManager.getAllResourceTypes();
        for (ResourceType resourceType : resourceTypes) {
            String typeId = String.valueOf(resourceType.getId());
            String name = resourceType.getName();
            resourceTypeNames.put(typeId, name);
            // Ids are compared as strings, because the form holds the type id as text.
            if (form!=null && typeId.equals(form.getResourceTypeId()))
                currentResourceTypeId = resourceType.getId();
        }

        // Put the current resource in the cache if its updating
        if (isUpdate && !resourceTypeNames.containsKey(form.getResourceTypeId())) {
            try {
                long formTypeId = Long.parseLong(form.getResourceTypeId());
                ResourceType resourceType = resourceManager.getResourceType(formTypeId);
                currentResourceTypeId = formTypeId;
                resourceTypeNames.put(form.getResourceTypeId(), resourceType.getName());
            } catch (NumberFormatException | FinderException ex) {
                // a missing or unknown type id falls back to the first type below
            }
        }
        // The default chosen below is the first entry of the map returned here, so it follows this
        // map's iteration order.
        resourceTypeNames = CommonUtils.sort(resourceTypeNames); 
        pageContext.getRequest().setAttribute("RESOURCETYPES", resourceTypeNames);
        // Make sure that at least one resource type is selected
        if (currentResourceTypeId==-1L && resourceTypeNames.size()>0) {
            String value = resourceTypeNames.entrySet().iterator().next().getKey();
            currentResourceTypeId = Long.parseLong(value);
        }
        return currentResourceTypeId;
    }

    /**
     * Caches all the Resource Groups for the given resourceTypeId into the Request 
     * @param form
     * @param resourceTypeId
     */
    private void cacheResourceGroups(ResourceForm form, long resourceTypeId) {
        logger.debug("Caching Resource Groups for resource type: "+resourceTypeId);
        // Groups without a functional type are listed under the "" value.
        List<String> functionalTypes = new ArrayList<String>();
        String currentFunctionalType = (form!=null) ? form.getFunctionalType() : null;
        ResourceManagement resourceManager = (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        List<ResourceGroup> groups = resourceManager.getResourceGroupsByResourceType(resourceTypeId);
        for (ResourceGroup group : groups) {
            String functionalType = group.getFunctionalType();
            if (functionalType==null) functionalType = "";
            if (!functionalTypes.contains(functionalType)) {
                functionalTypes.add(functionalType);
            }
        }
        // Guarantees a non-empty list, so get(0) below cannot fail.
        if (functionalTypes.size()==0) functionalTypes.add("");
        // "" sorts before any other string, so groups without a functional type become the default
        // when they exist.
        Collections.sort(functionalTypes);
        // A null or unknown current functional type is replaced by the first sorted one; nulls are
        // never added to the list.
        if (!functionalTypes.contains(currentFunctionalType)) {
            currentFunctionalType = functionalTypes.get(0);
        }

        // Filter resource groups - according to the current Functional Type
        Map<String, String> filteredGroupNames = new HashMap<String, String>();
        for (ResourceGroup group : groups) {
            String functionalType = group.getFunctionalType();
            if (functionalType==null) functionalType = "";
            // Only groups of the chosen functional type are offered.
            if (functionalType.equals(currentFunctionalType)) {
                String groupId = String.valueOf(group.getId());
                String name = group.getName();
                filteredGroupNames.put(groupId, name);
            }
        }
        filteredGroupNames = CommonUtils.sort(filteredGroupNames); 

        pageContext.getRequest().setAttribute("FUNCTIONALTYPES", functionalTypes);
        pageContext.getRequest().setAttribute("RESOURCEGROUPS", filteredGroupNames);
    }

    /**
     * Caches all the Human Users that can be assigned to a Resource. 
     * @param resourceType 
     */
    private void cacheHumanUsers(ResourceType resourceType) {
        Set<User> humanUsers = new HashSet<User>();
        // True only for system id "04"; a null type, meaning no resource types, gives false.
        boolean isHumanType = (resourceType!=null) ? "04".equals(resourceType.getSystemId()) : false;
        try {
            // Only Human types can caches the possible users
            if (isHumanType)
                humanUsers = getUsersWithUserTasksPermissions();
        }
        catch (Exception ex) {
            logger.error("Exception when fetching Human Users for Resource Form bean: "+ex.getMessage(), ex);
        }
        // Both attributes are always set, with an empty user set for other types or after an
        // error.
        pageContext.getRequest().setAttribute("ISHUMANRESOURCETYPE", isHumanType);
        pageContext.getRequest().setAttribute("HUMANRESOUCES", humanUsers);
    }

    /**
     * Retrieves the users capable of performing user tasks, as reported by the {@link IUserProvider}.
     * @return the users, or an empty set if no provider is available
     */
    private SortedSet<User> getUsersWithUserTasksPermissions() {
        IUserProvider userProvider = getUserProvider();
        if (userProvider != null)
            return userProvider.getUsersWithUserTaskPermissions();
        else
            return new TreeSet<User>();
    }

    /**
     * Retrieves the plug-in that implements the interface to manage 
     * the list of users capable of performing user tasks. 
     * @return an implementation or null
     */
    private IUserProvider getUserProvider() {
        PluginManager pluginManager = Platform.getPlatform().getPluginManager();
        Collection<Extension> extensions = null;
    
        // Get the extensions
        try {
            extensions = getUserProviderExtensions(pluginManager);
        } catch (Exception e) {
            logger.warn("It wasn't possible to load the User Provider extension.", e);
            return null;
        }
    
        // Check if there is no implementation available
        if (extensions.size() == 0) {
            logger.debug("No User Provider plugin defined.");
            return null;
        }
    
        // Check if there is more than one implementation
        if (extensions.size() > 1)
            logger.warn("More than one User Provider specified. The first one will be used. Check the plugins configuration.");
    
        // Get the implementation
        Extension firstExtension = (Extension) extensions.iterator().next();
        return getUserProviderInstance(pluginManager, firstExtension);
    }

    /**
     * Retrieves the list of extensions to manage the list of users capable of performing user tasks.
     * @param pluginManager the plugin manager
     * @return the list of extensions
     * @throws PluginLifecycleException in case of error during the lifecycle of the plugin
     */
    private Collection<Extension> getUserProviderExtensions(PluginManager pluginManager) throws PluginLifecycleException {
        PluginRegistry pluginRegistry = pluginManager.getRegistry();
    
        // Force the activation
        pluginManager.getPlugin(UI_PLUGIN_NAME);
    
        // Read the extensions
        ExtensionPoint extentionPoint = pluginRegistry.getExtensionPoint(UI_PLUGIN_NAME,
                        USER_PROVIDER_EXTENSION_POINT);
        Collection<Extension> extensions = extentionPoint.getAvailableExtensions();
    
        return extensions;
    }

    /**
     * Creates an instance to manage the list of users capable of performing user tasks.
     * @param pluginManager the plugin manager
     * @param extension the user provider extension
     * @return the instance
     */
    private IUserProvider getUserProviderInstance(PluginManager pluginManager, Extension extension) {
        PluginDescriptor plugin = extension.getDeclaringPluginDescriptor();
        // The declaring plugin's class loader is used, so the class resolves within that plugin's
        // own classpath.
        ClassLoader loader = pluginManager.getPluginClassLoader(plugin);
        try {
            // The "class" parameter names the implementation. Any failure returns null, which
            // callers treat as having no provider, giving an empty user set.
            Class<?> pluginClass = loader.loadClass(extension.getParameter("class").valueAsString());
            return (IUserProvider) pluginClass.newInstance();
        } catch (Exception e) {
            logger.warn("It wasn't possible to load the User Provider plugin.", e);
        }
        return null;
    }

    /**
     * Returns true if the form's Id is set and not negative.
     * @param form
     */
    private boolean isResourceUpdate(ResourceForm form) {
        boolean isUpdate = false;
        if (form!=null && form.getId()!=null) {
            try {
                // A non-numeric id is treated as a new resource, and so is a negative one such as
                // "-1".
                long resourceId = Long.parseLong(form.getId());
                isUpdate = resourceId >= 0;
            }
            catch (Exception ex) {
            }
        }
        return isUpdate;
    }

}
