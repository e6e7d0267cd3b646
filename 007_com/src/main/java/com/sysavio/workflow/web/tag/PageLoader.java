/*
 * A JSP tag that, when it starts, calls the public no-argument method on itself whose name is in
 * methodName; each such method stores data for the page in request attributes.
 * loadResourceGroupsAndTypes runs a fixed chain: it decides whether the resourceForm request
 * attribute is an update, picks the current resource type while publishing all type names,
 * publishes the functional types and groups for that type, and then publishes human users when the
 * type's system id is "04". Human users come from a user provider that is loaded from the "users"
 * extension point of the UI plugin through the platform plugin manager. Errors are logged rather
 * than propagated, and the tag body is always skipped.
 */
package com.sysavio.workflow.web.tag;

import com.sysavio.watchpoint.boot.Platform;
import com.sysavio.workflow.auth.IUserProvider;
import com.sysavio.workflow.auth.User;
import com.sysavio.workflow.core.ProcessPriority;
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
 * JSP tag that controls page initiation.
 *
 * The method named by the methodName attribute is invoked on this tag when the tag starts.
 * For example, if a page has a tag like this:
 *
 * <pre>
 * &lt;div:pageLoader methodName="loadWorkOrders"&gt;
 * </pre>
 * The tag would call the loadWorkOrders method on this class when the page is first loaded,
 * allowing a developer to setup the page correctly.
 *
 */
public class PageLoader extends TagSupport {
    private static final long serialVersionUID = 7602506287776510309L;
    /**
     * Must name a public method with no parameters, because doStartTag resolves it through
     * getMethod with no parameter types.
     */
    private String methodName;
    private static final Logger logger = Logger.getLogger(PageLoader.class);
    /* the "plugin name" corresponds to the name of the platform plugin that will be
     * used to identify and load the user provider implementation. */
    private static final String UI_PLUGIN_NAME="com.sysavio.workflow.ui";
    /**
     * Id of the extension point, declared by UI_PLUGIN_NAME, under which user provider
     * implementations are registered.
     */
    private static final String USER_PROVIDER_EXTENSION_POINT="users";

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
     * Any failure is logged and the page carries on rendering. This includes a null methodName
     * (NullPointerException from getMethod), an unknown or non-public method, or an exception
     * thrown inside the invoked method (wrapped in InvocationTargetException). SKIP_BODY means the
     * tag's body is never evaluated.
     */
    @Override
    public int doStartTag() {
        try {
            this.getClass().getMethod(getMethodName(),(Class<?>[])null).invoke(this,(Object[])null);
        }catch(Exception exception) {
            logger.error("Exception occured during page initialization",exception);
        }
        return SKIP_BODY;
    }


    /**
     * Declares Exception so that config or lookup failures reach doStartTag, which logs them and
     * leaves the "page" attribute unset.
     */
    public void loadWorkOrderSearchData() throws Exception{
        logger.debug("loadWorkOrderSearchData()-->Starting");
        
        Page modified_page = WorkflowPageConfig.getInstance().getPage(
                StaticCodes.WORKORDER_SEARCH_PAGE, PageConfigHelper.getPageConfigFile());
        
        this.pageContext.getRequest().setAttribute("page", modified_page);
        
        logger.debug("loadWorkOrderSearchData()-->Ending");
    }

    /**
     * Publishes the template names from the loader service and every ProcessPriority constant in
     * declaration order.
     */
    public void loadTemplates() {
        ITemplateLoaderService templateLoader =
            (ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
        Collection<String> templates = templateLoader.getAllTemplateNames();
        Collection<ProcessPriority> priorities = Arrays.asList(ProcessPriority.values());
        this.pageContext.getRequest().setAttribute("templates.list",templates);
        this.pageContext.getRequest().setAttribute("priorities.list",priorities);
    }
    
    /**
     * 
     * Fetches from the resource management service the lists of data needed
     * to populate the fields of the resource form (resource types, functional
     * types, resource groups and human users) and stores them as request attributes.
     */
    public void loadResourceGroupsAndTypes() {
        // Attributes stored before a failure stay on the request; only the remaining steps are
        // skipped.
        try {
            cacheRequiredData();
        }catch(Exception ex) {
            logger.error("Exception when pre-fetching required data for resource form: " +
                            ex.getMessage(),ex);
        }
    }
    
    /**
     * The order matters: the type id is computed first because the group list and the human-user
     * flag both depend on it. A missing "resourceForm" attribute, or one that is not a
     * ResourceForm, gives a null form and is treated as a new resource.
     */
    private void cacheRequiredData() throws Exception{
        ResourceManagement resourceManager = 
            (ResourceManagement)ServiceRegistry.getDefault()
                                               .lookup(ResourceManagement.class);
        
        Object formObj = pageContext.getRequest().getAttribute("resourceForm");
        ResourceForm form = formObj instanceof ResourceForm ?
                                (ResourceForm)formObj : null;
        
        boolean isUpdate = isResourceUpdate(form);
        long currentTypeId = cacheResourceTypes(form,isUpdate);
        // -1 means no resource type exists at all. The groups are then queried for -1, and the
        // null type makes cacheHumanUsers publish an empty set.
        ResourceType resourceType = currentTypeId!=-1 ?
                                     resourceManager.getResourceType(currentTypeId) : null;
        
        cacheResourceGroups(form, currentTypeId);
        cacheHumanUsers(resourceType);
    }
    
    /**
     * Publishes a map from type id text to type name under "RESOURCETYPES" and returns the id to
     * preselect. That is the form's type if listed, or on update a deleted but still findable
     * type, or else the first key of the map returned by CommonUtils.sort. Example: types 1 and 3
     * exist, and an update form carries "7" for a type still findable by id, so 7 is added and
     * returned.
     */
    private long cacheResourceTypes(ResourceForm form,boolean isUpdate) throws Exception{
        
        Map<String,String> resourceTypeNames=new HashMap<String,String>();
        
        long currentResourceTypeId = -1;
        
        ResourceManagement resourceManager = 
            (ResourceManagement)ServiceRegistry.getDefault()
                                               .lookup(ResourceManagement.class);
        List<ResourceType> resourceTypes = resourceManager.getAllResourceTypes();
         
        for (ResourceType resourceType : resourceTypes) {

            String typeId = String.valueOf(resourceType.getId());
            String name = resourceType.getName();
            resourceTypeNames.put(typeId,name);
            if ((form!=null) && typeId.equals(form.getResourceTypeId())){
                currentResourceTypeId= resourceType.getId();
            }
        }
        // if there is an update and the associated Resource Type is removed
        // after store the resource, we still need to show it
        if (isUpdate && !resourceTypeNames.containsKey(form.getResourceTypeId())){
            // A missing or unknown type id falls back to the first type below.
            try {
                // Reached only when isUpdate is true, and that requires a non-null form, so form
                // can be dereferenced here.
                long formTypeId = Long.parseLong(form.getResourceTypeId());
                // An unknown id throws FinderException before currentResourceTypeId is changed, so
                // the fallback to the first type still applies.
                ResourceType resourceType = resourceManager.getResourceType(formTypeId);
                currentResourceTypeId = formTypeId;
                resourceTypeNames.put(form.getResourceTypeId(),resourceType.getName());
            } catch (NumberFormatException | FinderException ex) {
            }
        }
        resourceTypeNames = CommonUtils.sort(resourceTypeNames);
        this.pageContext.getRequest().setAttribute("RESOURCETYPES",resourceTypeNames);
        // if it is not defined yet, take the first one by default
        if (currentResourceTypeId == -1 && (resourceTypeNames.size()>0)){
            // Every key is either String.valueOf of an id or a form value that already parsed as a
            // long, so this parse cannot fail on format.
            String value = resourceTypeNames.entrySet().iterator().next().getKey();
            currentResourceTypeId  = Long.parseLong(value);
        }
        return currentResourceTypeId;
    }

    /**
     * Publishes the distinct functional types of the type's groups under "FUNCTIONALTYPES", and
     * under "RESOURCEGROUPS" the groups of the selected functional type. Example: groups typed
     * "B", null and "A" give ["", "A", "B"]. With the form value null, "" is selected and only the
     * group with a null type is listed.
     */
    private void cacheResourceGroups(ResourceForm form, long resourceTypeId) {
        logger.debug("Caching Resource Groups for resource type: "+resourceTypeId);
        List<String> functionalTypes = new ArrayList<String>(); 

        String currentFunctionalType = (form!=null)? form.getFunctionalType(): null;

        ResourceManagement resourceManager=
            (ResourceManagement)ServiceRegistry.getDefault()
                                               .lookup(ResourceManagement.class);
        // get the right groups for the given resource type and fill the map of functional type
        List<ResourceGroup> groups = resourceManager.getResourceGroupsByResourceType(resourceTypeId);
        for (ResourceGroup group :  groups){
            // A null functional type is stored as "", so sorting never meets null and such groups
            // can still be selected.
            String functionalType = group.getFunctionalType()==null ? "" : group.getFunctionalType();
            if (!functionalTypes.contains(functionalType)){
                functionalTypes.add(functionalType);
            } 
        }
        // Keeps the list non-empty, so get(0) below cannot fail even when the type has no groups.
        if (functionalTypes.size() == 0){
            functionalTypes.add("");
        }
        Collections.sort(functionalTypes);
        // if the default functionalType is not defined, take the first one as default
        if (!functionalTypes.contains(currentFunctionalType)){
            currentFunctionalType = functionalTypes.get(0);
        }
        // now filter the groups based on current functional type for this resource. 
        Map<String,String> filteredGroupNames = new HashMap<String,String>();
        for (ResourceGroup group : groups){
            String functionalType = group.getFunctionalType()==null ? "" : group.getFunctionalType();
            if (functionalType.equals(currentFunctionalType)){
                String groupId = String.valueOf(group.getId()); 
                String name = group.getName();
                filteredGroupNames.put(groupId,name);
            }
        }
        filteredGroupNames = CommonUtils.sort(filteredGroupNames);
        this.pageContext.getRequest().setAttribute("FUNCTIONALTYPES",functionalTypes);
        this.pageContext.getRequest().setAttribute("RESOURCEGROUPS",filteredGroupNames);
    }
    
    /**
     * Both attributes are always set. A non-human type, or a failure while fetching, leaves the
     * empty set so the page still gets a value.
     */
    private void cacheHumanUsers(ResourceType resourceType) {
        Set<User> humanUsers = new HashSet<User>(); 
        boolean isHumanType = 
            resourceType!=null? "04".equals(resourceType.getSystemId()):false;
        try{
            if (isHumanType){
                humanUsers = getUsersWithUserTasksPermissions();
            }
        }catch(Exception ex){
            logger.error("Exception when fetching Human Users for Resource Form bean: "+ ex.getMessage(),ex);
        }
        this.pageContext.getRequest().setAttribute("ISHUMANRESOURCETYPE",isHumanType);
        this.pageContext.getRequest().setAttribute("HUMANRESOUCES",humanUsers);
    }
    
    /**
     * Returns an empty set when no provider could be loaded, so callers never receive null.
     */
    private SortedSet<User> getUsersWithUserTasksPermissions(){
        IUserProvider userProvider = getUserProvider();
        if (userProvider != null){
            return userProvider.getUsersWithUserTaskPermissions();
        }
        return new TreeSet<User>();
    }

    /**
     * Returns null when the extensions cannot be read or none are registered. When several are
     * registered, it logs a warning and uses the first one in the registry's iteration order.
     */
    private IUserProvider getUserProvider() {
        PluginManager pluginManager =
            Platform.getPlatform().getPluginManager();
        Collection<Extension> extensions;
        try {
            extensions = getUserProviderExtensions(pluginManager);
        } catch (Exception e) {
            logger.warn(
                    "It wasn't possible to load the User Provider extension.", e);
            return null;
        }

        if(extensions.size()==0){
            logger.debug("No User Provider plugin defined.");
            return null;
        }

        if(extensions.size()>1){
            logger.warn(
                    "More than one User Provider specified. The first one" +
                    " will be used. Check the plugins configuration.");
        }
        /* selects the first extension from the returned collection */
        Extension firstExtension = extensions.iterator().next();
        return getUserProviderInstance(pluginManager, firstExtension);
    }

    /**
     * getPlugin is called before the extension point is read so that the UI plugin is activated
     * first. A PluginLifecycleException propagates to getUserProvider, which logs it.
     */
    @SuppressWarnings("unchecked")
    private Collection<Extension> getUserProviderExtensions(
            PluginManager pluginManager) throws PluginLifecycleException {
        PluginRegistry pluginRegistry = pluginManager.getRegistry();
        /* force the loading of the plugin */
        pluginManager.getPlugin(UI_PLUGIN_NAME);
        ExtensionPoint extentionPoint = pluginRegistry.getExtensionPoint(
                UI_PLUGIN_NAME, USER_PROVIDER_EXTENSION_POINT);
        Collection<Extension> extensions =
            (Collection<Extension>) extentionPoint.getAvailableExtensions();
        return extensions;
    }

    /**
     * Loads the class named by the extension's "class" parameter with the declaring plugin's class
     * loader, so that classes visible only to that plugin resolve. It needs a public no-argument
     * constructor, and a new instance is created on every call. Any failure, including a class
     * that is not an IUserProvider, is logged and gives null.
     */
    private IUserProvider getUserProviderInstance(PluginManager pluginManager,
            Extension extension) {
        PluginDescriptor plugin = extension.getDeclaringPluginDescriptor();
        ClassLoader loader = pluginManager.getPluginClassLoader(plugin);
        try {
            Class<?> pluginClass = loader.loadClass(extension.getParameter(
                    "class").valueAsString());
            return (IUserProvider)pluginClass.newInstance();
        } catch (Exception e) {
            logger.warn("It wasn't possible to load the User Provider plugin."
                    ,e);
            return null;
        }
     }       
    

    
    /**
     * True only when the form id parses to a long that is zero or more. For example, "0" gives
     * true, while "-1", "abc" and null give false.
     */
    private boolean isResourceUpdate(ResourceForm form){
        boolean isUpdate= false;
        if ((form!=null) && (form.getId()!=null)){
            try{
                long resourceId = Long.parseLong(form.getId());
                isUpdate=resourceId>=0;
            }catch(Exception ex){
                // do nothing, an invalid id means that the resource is new
            }
        }
        return isUpdate;
    }
}
