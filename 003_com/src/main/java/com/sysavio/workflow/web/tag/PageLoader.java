package com.sysavio.workflow.web.tag;

import com.evtario.user.UserBean;
import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.auth.IAuthorizationManager;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.web.common.StaticCodes;
import com.sysavio.workflow.web.formbeans.ResourceForm;
import com.sysavio.workflow.web.page.Page;
import com.sysavio.workflow.web.page.PageConfig;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.FormBeansHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * JSP tag that loads page data into request attributes. The tag's methodName attribute picks which
 * public no-argument method of this class runs.
 */
public class PageLoader extends TagSupport{
	private static final long serialVersionUID = 7602506287776510309L;
	private String methodName;
	private static final Logger logger = Logger.getLogger(PageLoader.class);
	
	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public PageLoader()
	{
		super();
	}

	public int doStartTag()
	{
		try {
			// The method is looked up by name with getMethod, so only public methods with no
			// parameters can be called. The private cache* helpers cannot be reached this way.
			getClass().getMethod(getMethodName(), (Class[]) null).invoke(this, (Object[]) null);
		} catch (Exception exception) {
			// Any failure is logged, and the tag still returns SKIP_BODY. This covers a missing or
			// misspelled method name, and exceptions thrown inside the invoked method, which
			// arrive wrapped in InvocationTargetException. The page then renders without the
			// attributes that method would have set.
			logger.error("Exception occured during page initialization", exception);
		}
		
		return TagSupport.SKIP_BODY;	
	}

	
	public void loadRolesPageData()
	{
		logger.debug("loadRolesPageData()-->Starting");
		IAuthorizationManager authorizationManager = AuthorizationManager.getInstance();
		List modules = authorizationManager.getModules();	
		pageContext.getRequest().setAttribute("Modules", modules);
		logger.debug("loadRolesPageData()-->Ending");
	}
	
	public void loadWorkOrderSearchData() throws Exception {
		logger.debug("loadWorkOrderSearchData()-->Starting");
		Page page = PageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE);
		pageContext.getRequest().setAttribute("page",page);
		logger.debug("loadWorkOrderSearchData()-->Ending");
	}
	
	/**
	 * Caches templates and priorities for the WorkOrder Page 
	 */
	public void loadTemplates()
	{
		IEngineDriver driver = EngineDriver.getInstance();
		Collection<String> templates = driver.getTemplateLoaderService().getAllProcessDefinitionNames();
		// A fixed-size list view over every ProcessPriority constant, in declaration order.
		Collection<ProcessPriority> priorities = Arrays.asList(ProcessPriority.values());

		// These are request-scoped, so both lists are fetched again on every render.
		pageContext.getRequest().setAttribute("templates.list",templates);
		pageContext.getRequest().setAttribute("priorities.list",priorities);
	}
	
	public void loadResourceGroupsAndTypes(){
		try{
			cacheRequiredData();
		}
		catch (Exception ex){
			// Exceptions from cacheRequiredData stop here. One example is a failure fetching the
			// resource types. In that case only the attributes set before the failure exist
			// on the request.
			logger.error("Exception when pre-fetching required data for resource form: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * The order matters. The resource type id is resolved first, and both the group list and the
	 * human-user check depend on it.
	 */
	private void cacheRequiredData() throws Exception {
		ResourceManagement resourceManager = ResourceManager.getInstance();
			
		//Check if user is sending an update to a Resource
		Object formObj = pageContext.getRequest().getAttribute("resourceForm");
		ResourceForm form = (formObj instanceof ResourceForm)?(ResourceForm) formObj:null;
		boolean isUpdate = isResourceUpdate(form); 
		
		//Cache all the resource types
		long currentTypeId = cacheResourceTypes(form, isUpdate);
		
		//Populate Resource Groups related to the current resource type
		ResourceType resourceType = (currentTypeId!=-1) ? resourceManager.getResourceType(currentTypeId):null;
		cacheResourceGroups(form, currentTypeId);
		
		//Cache Users for Human type of Resource Type
		cacheHumanUsers(resourceType);
	}
	
	/**
	 * Fetches all resource types and caches them along with their Ids
	 * @param form containing info of the selected resource type
	 * @param isUpdate defines if we are updating a existing resource or not
	 * @return long value containing the resource type id we are currently working with
	 * @throws Exception When there is an error fetching resources types
	 */
	private long cacheResourceTypes(ResourceForm form, boolean isUpdate) throws Exception {
		Map<String, String> resourceTypeNames = new HashMap<String, String>();
		// Stays -1 only when no type matched the form and the type list is empty.
		long currentResourceTypeId = -1;
		ResourceManagement resourceManager = ResourceManager.getInstance();

		List<ResourceType> resourceTypes = resourceManager.getAllResourceTypes();
		
		for(ResourceType resourceType : resourceTypes){			
			String typeId = String.valueOf(resourceType.getId());			
			String name = resourceType.getName();
			
			resourceTypeNames.put(typeId, name);
			
			// The form's type id is matched by its string form. For example, types 3 and 7 with
			// form type "7" select 7.
			if(form!=null && typeId.equals(form.getResourceTypeId())){
				currentResourceTypeId = resourceType.getId();
			}
		}

		//If user is updating a resource whose type is not in the list, add that type to the list
		if(isUpdate && !resourceTypeNames.containsKey(form.getResourceTypeId())){
			try{
				long formTypeId = Long.parseLong(form.getResourceTypeId());
				
				ResourceType resourceType = resourceManager.getResourceType(formTypeId);
				if(resourceType!=null){
					currentResourceTypeId = formTypeId;
					resourceTypeNames.put(form.getResourceTypeId(), resourceType.getName());
				}
			}
			catch(NumberFormatException | FinderException ex){ /*falls back to the first type below*/ }
		}
		
		//Sort the Map according to be displayed to the user
		resourceTypeNames = CommonUtils.sort(resourceTypeNames);
		
		pageContext.getRequest().setAttribute("RESOURCETYPES", resourceTypeNames);
		
		//If no Resource Type was selected by user, take the first one in the Map
		if(currentResourceTypeId==-1 && resourceTypeNames.size()>0){
			String value = resourceTypeNames.entrySet().iterator().next().getKey();
			currentResourceTypeId = Long.parseLong(value);
		}
		
		return currentResourceTypeId;
	}
	
	/**
	 * Cache Resource Groups in the request
	 * @param form Containing the update form (if user is adding a resource, this value is null)
	 * @param resourceTypeId Defines the resource type to work with
	 */
	private void cacheResourceGroups(ResourceForm form, long resourceTypeId){
		logger.debug("Caching Resource Groups for resource type: " + resourceTypeId);
		
		//Fetch funcional types of Groups and select the first one if group Types not found or user select invalid group types
		List<String> functionalTypes = new ArrayList<String>();
		// This is null when adding a resource. Null is never in the list, so it falls back to the
		// first functional type below.
		String currentFunctionalType = (form!=null)?form.getFunctionalType():null;
		
		ResourceManagement resourceManager = ResourceManager.getInstance();
        List<ResourceGroup> groups = resourceManager.getResourceGroupsByResourceType(resourceTypeId) ;
		
        //Rebuild functional types list according to Resource Groups of type parameter
		for(ResourceGroup group : groups){
			String functionalType = group.getFunctionalType();
			// A null functional type is treated as "", so groups without one are listed and
			// filtered together under the empty type.
			if (functionalType == null){
				functionalType = "";	
			}
			if(!functionalTypes.contains(functionalType)){				
				functionalTypes.add(functionalType);
			}
		}
		//In case there aren't functional types just add an empty type
		if(functionalTypes.size()==0){
			// Guarantees at least one entry, so get(0) below cannot fail when the type has no
			// groups.
			functionalTypes.add("");
		}
		// Example: groups typed null, "B", "A" give ["", "A", "B"], and the default selection
		// becomes "".
		Collections.sort(functionalTypes);
		
		//check if current functional type really belong to the list of functional types read
		if(!functionalTypes.contains(currentFunctionalType)){
			currentFunctionalType = functionalTypes.get(0);
		}
		
		//Rebuild Resource Groups list according to the group types
		Map<String, String> filteredGroupNames = new HashMap<String, String>();
		for(ResourceGroup group : groups){
			String functionalType = group.getFunctionalType();
			if (functionalType == null){
				functionalType = "";	
			}
			// Only groups of the selected functional type reach the page.
			if(functionalType.equals(currentFunctionalType)){
				String groupId = String.valueOf(group.getId());
				String name = group.getName();				
				filteredGroupNames.put(groupId, name);
			}
		}

		//Sort the Map according to be displayed to the user
		filteredGroupNames = CommonUtils.sort(filteredGroupNames);
		
		//Cache values in the request to be used by the page
		pageContext.getRequest().setAttribute("FUNCTIONALTYPES", functionalTypes);
		pageContext.getRequest().setAttribute("RESOURCEGROUPS", filteredGroupNames);
	}
	
	/**
	 * Cache human users in the request if the resource type is of Human type.
	 * @param resourceType Selected by the user, used to decide whether human users are needed
	 */
	private void cacheHumanUsers(ResourceType resourceType){
		Set<UserBean> humanUsers = new HashSet<UserBean>();
		FormBeansHelper formBeansHelper = new FormBeansHelper();
		
		//Check if selected resource type is human, in order to filter the users
		boolean isHumanType = (resourceType!=null) ? ("04".equals(resourceType.getSystemId())):false ;
		
		try{
			if(isHumanType){
				humanUsers = formBeansHelper.populateUsersForResourceTypeHuman();
			}
		}
		catch(Exception ex){
			logger.error("Exception when fetching Human Users for Resource Form bean: " + ex.getMessage(), ex);
		}
		
		// Both attributes are always set, even when fetching users fails. In that case
		// HUMANRESOUCES is an empty set.
		pageContext.getRequest().setAttribute("ISHUMANRESOURCETYPE", isHumanType);
		pageContext.getRequest().setAttribute("HUMANRESOUCES", humanUsers);
	}
	
	
	/**
	 * @param form object from the request that represents info on the resource
	 * @return true if the form's id is a non-negative number, false otherwise
	 */
	private boolean isResourceUpdate(ResourceForm form){
		boolean isUpdate = false;
		
		if(form!=null && (form.getId()!=null)){
			try{
				long resourceId = Long.parseLong(form.getId());
				// An id of "0" counts as an update. Negative or non-numeric ids do not.
				isUpdate = (resourceId >= 0);
			}
			catch(Exception ex){ /*false will be returned*/ }
		}
		
		return isUpdate;
	}

}
