/*
 * JSP tag that prepares request attributes for a page before it renders. The tag's methodName
 * attribute names a public no-argument method of this class, which doStartTag calls by reflection.
 * Each such method looks up services and stores lists or maps on the request for the page to read.
 * The resource-form path does the most: it reads any "resourceForm" request attribute and picks
 * the current resource type. It then loads the functional types and groups for that type, plus the
 * users shown when the type's system id is "04". The tag body is always skipped.
 */
package com.sysavio.workflow.web.tag;

import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.usermgmt.service.IUserManager;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.auth.IAuthorizationManager;
import com.sysavio.workflow.core.ProcessPriority;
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

public class PageLoader extends TagSupport{

	


	private static final long serialVersionUID = 7602506287776510309L;
	/**
	 * Name of the loader method to run, set from the tag attribute.
	 */
	private String methodName;
	private static final Logger logger = Logger.getLogger(PageLoader.class);

	/**
	 * @return {@link PageLoader#methodName}
	 */
	public String getMethodName() {
		return methodName;
	}
	/**
	 * @param methodName to be assigned to {@link PageLoader#methodName}
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	@Override
	public int doStartTag()  {
		try {
			// getMethod finds only public methods with no parameters, so methodName must name one
			// of the load methods; an unknown name or a failure inside it is logged and the page
			// renders without those attributes.
			this.getClass().getMethod(getMethodName(),(Class[])null).invoke(this,(Object[])null);
		} catch (Exception exception) {
			logger.error("Exception occured during page initialization",exception);
		}
		return SKIP_BODY;
	}

	public void loadRolesPageData()
	{
		logger.debug("loadRolesPageData()-->Starting");
		IAuthorizationManager authorizationManager = AuthorizationManager.getInstance();
		List modules = authorizationManager.getModules();	
		pageContext.getRequest().setAttribute("Modules", modules);
		logger.debug("loadRolesPageData()-->Ending");
	}

	public void loadWorkOrderSearchData() throws Exception{
		logger.debug("loadWorkOrderSearchData()-->Starting");
		Page page = WorkflowPageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE, PageConfigHelper.getPageConfigFile());
		pageContext.getRequest().setAttribute("page",page);
		logger.debug("loadWorkOrderSearchData()-->Ending");
	}

	public void loadTemplates()
	{
		// Activated template names and every ProcessPriority value are published as
		// "templates.list" and "priorities.list".
		Collection<String> templates = ServiceRegistry.getDefault().lookup( ITemplateService.class ).getAllActivatedTemplateNames();
		Collection<ProcessPriority> priorities = Arrays.asList(ProcessPriority.values());
		pageContext.getRequest().setAttribute("templates.list", templates);
		pageContext.getRequest().setAttribute("priorities.list", priorities);
	}

	/**
	 * Pre-fetches the necessary values for Resource Form Controls, ie. List of ResourceTypes,
	 * list of ResourceGroups, list of functional types and other data.
	 */
	public void loadResourceGroupsAndTypes() {
		try {
		  // Any failure is logged and swallowed, so attributes set before the failure stay on the
		  // request and later ones are absent.
		  cacheRequiredData();
		} catch (Exception ex) {
			logger.error("Exception when pre-fetching required data for resource form: "+ ex.getMessage(), ex);
		}
	}

	/**
	 * Pre fetches the necessary data for the form controls,
	 * ie, resource types, resource groups as well as the functional types
	 * of the current resource type.
	 * @throws Exception when an exception occurs
	 */
	private void cacheRequiredData() throws Exception {
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		Object formObj = pageContext.getRequest().getAttribute("resourceForm");
		// A missing or differently typed attribute yields null, which every helper below treats as
		// having no current selection.
		ResourceForm form = (formObj instanceof ResourceForm) ? (ResourceForm)formObj : null;
		boolean isUpdate = isResourceUpdate(form);

		// 1. Cache the ResourceTypes
		long currentTypeId = cacheResourceTypes(form, isUpdate);
		// -1 means no type exists; resourceType then stays null and the human-user lookup is
		// skipped.
		ResourceType resourceType = (currentTypeId != -1) ? resourceManager.getResourceType(currentTypeId) : null;

	  // 2. Cache the ResourceGroups for the current Resource Type
		cacheResourceGroups(form, currentTypeId);
		cacheHumanUsers(resourceType);
	}


	private long cacheResourceTypes(ResourceForm form, boolean isUpdate) throws Exception {
		// Keys are type ids as strings and values are type names, matching the string ids the form
		// carries.
		Map<String, String> resourceTypeNames = new HashMap<String, String>();
		long currentResourceTypeId = -1;
	  ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		List<ResourceType> resourceTypes = resourceManager.getAllResourceTypes();
		for(ResourceType resourceType: resourceTypes) {
			String typeId = String.valueOf(resourceType.getId());
			String name = resourceType.getName();
		  resourceTypeNames.put(typeId, name);
		  // A type is current when its id string equals the form's resourceTypeId exactly, e.g.
		  // "12" matches but "012" does not.
		  if (form != null && typeId.equals(form.getResourceTypeId())) {
		  	currentResourceTypeId = resourceType.getId();
		  }
		}

		// in case a resourceType currently in Resource Form does not exist in common list of ResourceTypes,
		// add it to the common list so it is not lost on an Update Resource attempt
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

		// sort by value
		resourceTypeNames = CommonUtils.sort(resourceTypeNames);
		pageContext.getRequest().setAttribute("RESOURCETYPES", resourceTypeNames);

		// Without a matched type, the first key in the sorted map becomes current; with no types
		// at all, -1 is returned.
		if (currentResourceTypeId == -1 && resourceTypeNames.size() > 0) {
			String value = resourceTypeNames.entrySet().iterator().next().getKey();
			currentResourceTypeId = Long.parseLong(value);
		}
		return currentResourceTypeId;
	}

	private void cacheResourceGroups(ResourceForm form, long resourceTypeId) {
		logger.debug("Caching Resource Groups for resource type: "+resourceTypeId);
	  List<String> functionalTypes = new ArrayList<String>();
	  String currentFunctionalType = form != null ? form.getFunctionalType() : null;
	  ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		List<ResourceGroup> groups = resourceManager.getResourceGroupsByResourceType(resourceTypeId);
		for(ResourceGroup group: groups) {
			String functionalType = group.getFunctionalType();
			// null functional types displayed as ""
			functionalType = functionalType == null ? "" : functionalType;
			// Collects distinct functional types; groups typed "B", null and "A" give "B", "", "A"
			// and, after sorting, "", "A", "B".
			if(!functionalTypes.contains(functionalType)) {
				functionalTypes.add(functionalType);
			}
		}
	  // always have 1 functional type.
		if(functionalTypes.size()==0) functionalTypes.add("");
		Collections.sort(functionalTypes);

		// when selected functional type doesn't match new one's it's defaulted to first one
		if(!functionalTypes.contains(currentFunctionalType)) {
			// E.g. a form value "C" with list "", "A", "B" falls back to "", and a null form value
			// does too, since the list never holds null.
			currentFunctionalType = functionalTypes.get(0);
		}
		Map<String, String> filteredGroupNames = new HashMap<String, String>();
		// Second pass keeps only groups of the selected functional type, so RESOURCEGROUPS lists
		// the groups of a single functional type.
		for(ResourceGroup group: groups) {
			String functionalType = group.getFunctionalType();
			functionalType = functionalType == null ? "" : functionalType;
			if (functionalType.equals(currentFunctionalType)) {
				String groupId = String.valueOf(group.getId());
				String name = group.getName();
				filteredGroupNames.put(groupId, name);
			}
		}
		// sort by group name (value)
		filteredGroupNames = CommonUtils.sort(filteredGroupNames);
		pageContext.getRequest().setAttribute("FUNCTIONALTYPES", functionalTypes);
	  pageContext.getRequest().setAttribute("RESOURCEGROUPS", filteredGroupNames);
	}

	private void cacheHumanUsers(ResourceType resourceType) {
		Set<User> humanUsers = new HashSet<User>();
		// Users are fetched only for a type whose system id is "04"; otherwise both attributes are
		// still set, with false and an empty set.
		boolean isHumanType = resourceType != null ? "04".equals(resourceType.getSystemId()) : false;
		try {
			if (isHumanType) {
				humanUsers = getUsersWithUserTasksPermissions();
			}
		} catch (Exception ex) {
			logger.error("Exception when fetching Human Users for Resource Form bean: " + ex.getMessage(), ex);
		}
		pageContext.getRequest().setAttribute("ISHUMANRESOURCETYPE", isHumanType);
		pageContext.getRequest().setAttribute("HUMANRESOUCES", humanUsers);
	}

	private SortedSet<User> getUsersWithUserTasksPermissions() {
		// A TreeSet merges the two permission lists in sorted order and drops users it orders as
		// equal, so a user holding both permissions appears once.
		SortedSet<User> userSet = new TreeSet<User>();
		IUserManager userManager = InjectionUtil.injectInstance(
				"cms/UserManager/local", IUserManager.class );
		// A null result from either query is skipped rather than added.
		List<User> performTaskUsers = userManager.getUsersWithPermission("UserTasks", "PerformTask");
		if (performTaskUsers != null) {
		  userSet.addAll(performTaskUsers);
		}
		List<User> performOthersTasksUsers = userManager.getUsersWithPermission("UserTasks", "PerformOthersTasks");
		if (performOthersTasksUsers != null) {
		  userSet.addAll(performOthersTasksUsers);
		}
		return userSet;
	}

	/**
	 *
	 * @param form - may be null
	 * @return {@code true} if current form represents resourceUpdateForm
	 */
	private boolean isResourceUpdate(ResourceForm form) {
		boolean isUpdate = false;
		// Only a form whose id parses as a non-negative long counts as an update; a null id, "abc"
		// or "-1" all give false.
		if (form != null && form.getId() != null) {
			try {
				long resourceId = Long.parseLong(form.getId());
				isUpdate = resourceId >= 0;
			} catch (Exception ex) {
				  // do nothing
			}
		}
		return isUpdate;
	}


}
