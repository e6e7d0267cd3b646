/*
 * JSP tag that fills request attributes for workflow pages. Its methodName attribute names a
 * public no-argument method of this class, which doStartTag invokes by reflection before skipping
 * the body. The resource-form path looks up the ResourceManagement service and settles on a
 * resource type. From that type it derives the functional types and groups. For one particular
 * type system id, it also loads the users returned by a user provider plugin found through the UI
 * plugin's extension point. Every step stores its result as a request attribute for the page, and
 * failures are logged rather than thrown.
 */
package com.sysavio.workflow.web.tag;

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

public class PageLoader extends TagSupport {

	private static final long serialVersionUID = 7602506287776510309L;
	/**
	 * Must name a public method of this class with no parameters, such as loadTemplates.
	 */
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

	@Override
	public int doStartTag() {
		try {
			// getMethod finds only public methods, so the private helpers below cannot be chosen.
			// A null or unknown name, or an exception inside the invoked method, is logged, and
			// the body is still skipped.
			this.getClass().getMethod(getMethodName(), (Class[]) null).invoke(this, (Object[]) null);
		} catch (Exception exception) {
			logger.error("Exception occured during page initialization", exception);
		}
		return SKIP_BODY;
	}




	public void loadWorkOrderSearchData() throws Exception
	{
		logger.debug("loadWorkOrderSearchData()-->Starting");
		// Stores the configured work order search page definition under the request attribute
		// page.
		Page page = WorkflowPageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE, PageConfigHelper.getPageConfigFile());
		this.pageContext.getRequest().setAttribute("page", page);
		logger.debug("loadWorkOrderSearchData()-->Ending");
	}



	public void loadTemplates() {
		// Exposes the activated template names and every ProcessPriority constant, in declaration
		// order.
		Collection<String> templates = ((ITemplateService) ServiceRegistry.getDefault().lookup(ITemplateService.class)).getAllActivatedTemplateNames();
		Collection<ProcessPriority> priorities = Arrays.asList(ProcessPriority.values());

		pageContext.getRequest().setAttribute("templates.list", templates);
		pageContext.getRequest().setAttribute("priorities.list", priorities);
	}

	public void loadResourceGroupsAndTypes() {

		try {
			// A failure here is logged, so the page may render with some resource attributes
			// missing.
			cacheRequiredData();
		} catch (Exception ex) {
			logger.error("Exception when pre-fetching required data for resource form: " + ex.getMessage(), ex);
		}

	}

	private void cacheRequiredData() throws Exception {

		ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		Object formObj = pageContext.getRequest().getAttribute("resourceForm");
		// A missing attribute, or one of another type, gives a null form. The helpers treat a null
		// form as a new resource with no preselection.
		ResourceForm form = (formObj instanceof ResourceForm)
				? (ResourceForm) formObj : null;
		boolean isUpdate = isResourceUpdate(form);
		// The type is resolved first because both the group list and the human-user check depend
		// on it.
		long currentTypeId = cacheResourceTypes(form, isUpdate);
		ResourceType resourceType = (currentTypeId != -1) ? resourceManager.getResourceType(currentTypeId) : null;

		cacheResourceGroups(form, currentTypeId);
		cacheHumanUsers(resourceType);

	}

	private long cacheResourceTypes(ResourceForm form, boolean isUpdate) throws Exception
	{
	   Map<String, String> resourceTypeNames = new HashMap<String, String>();
	   long currentResourceTypeId = -1;
	   ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	   
	   List<ResourceType> resourceTypes = resourceManager.getAllResourceTypes();
	   for (ResourceType resourceType : resourceTypes) {
	      String typeId = String.valueOf(resourceType.getId());
	      String name = resourceType.getName();
	      resourceTypeNames.put(typeId, name);
	      // Matching uses the decimal string of each id, and the matching type becomes the
	      // selection.
	      if (form!=null && typeId.equals(form.getResourceTypeId())) {
	         currentResourceTypeId = resourceType.getId();
	      }
	   }
	   
	   // isUpdate is true only for a non-null form, so the form calls below cannot meet a null
	   // form.
	   if(isUpdate) {
	      // the resource's current type is not among the listed types: add it
	      if(! resourceTypeNames.containsKey(form.getResourceTypeId())) {
	         // A missing or unknown type id falls back to the first type below.
	         try {
	            long formTypeId = Long.parseLong(form.getResourceTypeId());
	            ResourceType resourceType = resourceManager.getResourceType(formTypeId);
	            // The selection is set only after the lookup succeeds, so a failed lookup leaves
	            // currentResourceTypeId unchanged.
	            currentResourceTypeId = formTypeId;
	            resourceTypeNames.put(form.getResourceTypeId(), resourceType.getName());
	         } catch (NumberFormatException | FinderException ex) {
	         }
	      }
	   }
	   
	   resourceTypeNames = CommonUtils.sort(resourceTypeNames);
	   pageContext.getRequest().setAttribute("RESOURCETYPES", resourceTypeNames );
	   
	   // If no type was selected, the first entry the sorted map yields is chosen, so a type is
	   // preselected whenever any exists. -1 is returned only when the list is empty.
	   if ((currentResourceTypeId == -1) && (resourceTypeNames.size() > 0)) {
	      String value = resourceTypeNames.entrySet().iterator().next().getKey();
	      currentResourceTypeId = Long.parseLong(value);        
	   }
	   
	   return currentResourceTypeId;
	}

	private void cacheResourceGroups(ResourceForm form, long resourceTypeId)
	{
	   logger.debug("Caching Resource Groups for resource type: " + resourceTypeId);
	   List<String> functionalTypes = new ArrayList<String>();
	   String currentFunctionalType = (form!=null) ? form.getFunctionalType() : null;
	   
	   ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	   List<ResourceGroup> groups = resourceManager.getResourceGroupsByResourceType(resourceTypeId);
	   for (ResourceGroup group : groups) {
	      String functionalType = group.getFunctionalType();
	      // Groups without a functional type are filed under the empty string, which sorts before
	      // any other value.
	      if (functionalType == null) {
	         functionalType = "";
	      }
	      if (!functionalTypes.contains(functionalType)) {
	         functionalTypes.add(functionalType);
	      }
	   }
	   // Guarantees at least one entry, so get(0) below cannot fail even when the type has no
	   // groups.
	   if (functionalTypes.size() == 0) {
	      functionalTypes.add("");
	   }
	   Collections.sort(functionalTypes);
	   // A null or unknown functional type from the form falls back to the alphabetically first
	   // one. For example, with ["", "Ops"] and form value "X", the empty type is chosen and only
	   // groups without a functional type are listed.
	   if (!functionalTypes.contains(currentFunctionalType)) {
	      currentFunctionalType = functionalTypes.get(0);
	   }
	   
	   Map<String, String> filteredGroupNames = new HashMap<String, String>();
	   // A second pass keeps only the groups of the chosen functional type.
	   for (ResourceGroup group : groups) {
	      String functionalType = group.getFunctionalType();
	      if (functionalType == null) {
	         functionalType = "";
	      }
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

	private void cacheHumanUsers(ResourceType resourceType) {

		Set<User> humanUsers = new HashSet<>();
		// Only a type whose system id equals "04" triggers the user lookup. A null type, as when
		// no types exist, counts as not human.
		boolean isHumanType = (resourceType != null) ? "04".equals(resourceType.getSystemId()) : false;

		try {
			if (isHumanType)
				humanUsers = getUsersWithUserTasksPermissions();
		} catch (Exception ex) {
			logger.error("Exception when fetching Human Users for Resource Form bean: " + ex.getMessage(), ex);
		}

		// Both attributes are set in every case, with an empty set when the type is not human or
		// the lookup failed.
		pageContext.getRequest().setAttribute("ISHUMANRESOURCETYPE", isHumanType );
		pageContext.getRequest().setAttribute("HUMANRESOUCES", humanUsers);

	}

	private SortedSet<User> getUsersWithUserTasksPermissions() {
		IUserProvider userProvider = getUserProvider();

		if (userProvider != null) {
			try {
				return userProvider.getUsersWithUserTaskPermissions();
			} catch (Exception e) {
				logger.warn("fail to get user from neptune: " + e.getLocalizedMessage());
			}
		}

		// A missing provider and a failing call both give an empty set, so they look the same as
		// having no users.
		return new TreeSet<>();
	}

	private IUserProvider getUserProvider() {
		PluginManager pluginManager = Platform.getPlatform().getPluginManager();
		Collection<Extension> extensions;

		try {
			extensions = getUserProviderExtensions(pluginManager);
		}
		catch (Exception e) {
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

		// With several extensions, the first in the registry's iteration order is used.
		Extension firstExtension = extensions.iterator().next();
		return getUserProviderInstance(pluginManager, firstExtension);
	}

	private Collection<Extension> getUserProviderExtensions(PluginManager pluginManager) throws PluginLifecycleException {
		PluginRegistry pluginRegistry = pluginManager.getRegistry();
		// activates the UI plugin before its extension point is read
		pluginManager.getPlugin(UI_PLUGIN_NAME);
		// Any failure while reading the extension point is caught by getUserProvider, which then
		// returns null.
		ExtensionPoint extentionPoint = pluginRegistry.getExtensionPoint(UI_PLUGIN_NAME, USER_PROVIDER_EXTENSION_POINT);
		Collection<Extension> extensions = extentionPoint.getAvailableExtensions();
		return extensions;
	}

	private IUserProvider getUserProviderInstance(PluginManager pluginManager, Extension extension) {
		PluginDescriptor plugin = extension.getDeclaringPluginDescriptor();
		// The class named by the extension's class parameter is loaded through the declaring
		// plugin's own class loader, so it can come from that plugin's classpath.
		ClassLoader loader = pluginManager.getPluginClassLoader(plugin);

		try {

			Class<?> pluginClass = loader.loadClass(extension.getParameter("class").valueAsString());

			Constructor<?> ctor = null;
			try {
				ctor = pluginClass.getConstructor(HttpServletRequest.class);
			} catch (NoSuchMethodException e) {
				// no request constructor: use the default one
			}

			// A public constructor taking HttpServletRequest is preferred and receives the current
			// request. A class that has neither constructor, or that does not implement
			// IUserProvider, fails here and is reported as no provider.
			if (ctor != null)
				return (IUserProvider) ctor.newInstance((HttpServletRequest) pageContext.getRequest());
			else
				return (IUserProvider) pluginClass.newInstance();
		}
		catch (Exception e) {
			logger.warn("It wasn't possible to load the User Provider plugin.", e);
			return null;
		}
	}

	private boolean isResourceUpdate(ResourceForm form) {
		boolean isUpdate = false;
		if (form != null && form.getId() != null) {
			try {
				long resourceId = Long.parseLong(form.getId());
				// Any id that parses to zero or more counts as an update. A negative number such
				// as -1 marks a new resource.
				isUpdate = ((resourceId >= 0) ? true : false);
			} catch (Exception ex) {
				// not a numeric id, so not an update
			}
		}
		return isUpdate;
	}

}
