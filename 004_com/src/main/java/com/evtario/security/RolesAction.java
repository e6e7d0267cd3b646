/*
 * Handles role maintenance requests by dispatching on actionType: add prepares module data, save
 * creates a new role, edit loads an existing role into a fresh form, and update rewrites an
 * existing role's permissions. Each helper returns true or false and records failures in the
 * shared ActionErrors. execute turns that result into the success or failure forward and saves the
 * errors on the request. Permissions travel as permission ids in decimal strings: save and update
 * read them from the form's permission map, and edit writes them into the form's permissions
 * array.
 */
package com.evtario.security;

import com.evtario.action.N2bbAction;
import com.evtario.user.UserBean;
import com.sysavio.workflow.auth.ACLEntry;
import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.auth.IAuthorizationManager;
import com.sysavio.workflow.auth.Permission;
import com.sysavio.workflow.auth.Role;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public final class RolesAction extends N2bbAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
    	String defaultAction = "add"; 
    	HttpSession session = request.getSession(); 

    	String action = request.getParameter ("actionType");
    	
    	// A request attribute overrides the parameter. The update failure path sets it to edit, so
    	// a request forwarded back here reloads the role instead of updating it again.
    	if(request.getAttribute("actionType")!=null)
    		action = (String)request.getAttribute("actionType");
    	
        // A missing or empty actionType means add, so a bare request opens the new-role page.
        if (action == null || action.equals(""))
        {
        	action = defaultAction;
        }
        
    	n2bbLog.debug("action... " + action);

        // Extract attributes we will need
        ActionErrors errors = new ActionErrors();
        boolean moveOn = true;
        // home is returned only when actionType matches no branch, or when an exception is thrown
        // before a helper's result is turned into a forward.
        ActionForward fwd = mapping.findForward("home");  // really just useful as an initialization
        
        try
        {
    		Object obAppForm = form;
    		// The cast runs before any branch, so a form of another type is reported as
    		// error.other with the home forward, even for add.
    		RoleForm rf = (RoleForm)obAppForm;
    		
        	if (action.equals("add")) 
        	{
        		moveOn = addRole(errors, session);
    			if(moveOn)
    				fwd = mapping.findForward("success");        		
    			else
    				fwd=mapping.findForward("failure");
        	}
        	else if (action.equals("save")) 
        	{
       			moveOn = saveRole(errors, rf);
    			if(moveOn)
    			{
    				request.setAttribute("save", "save");
    				// Returning here skips saveErrors, which is harmless because saveRole adds
    				// errors only on the paths where it returns false.
    				return mapping.findForward("success");   				
    			}
    			else
    			{
    				fwd=mapping.findForward("failure");
    			}
            }
        	else if (action.equals("edit")) 
        	{
          		moveOn = editRole(errors, session, request, form);
    			if(moveOn){
    				request.setAttribute("TabbedModify", "TabbedModify");
    				fwd = mapping.findForward("success");
    			}
    			else
    				fwd=mapping.findForward("failure");
        	}
        	else if (action.equals("update")) 
        	{
           		moveOn = updateRole(errors, rf);
    			if(moveOn){
    				request.setAttribute("update", "update");
    				return mapping.findForward("success");
    			}
    			else
    			{
    				// The Perform Task message is shown only when updateRole added no errors.
    				// Errors added there are saved here, because this path returns before saveErrors.
    				if (!errors.isEmpty()) {
    					saveErrors(request, errors);
    				} else {
	    				ActionMessages messages = new ActionMessages();
	        	    	messages.add("role.permissions.performTask.required",
	        	    			new ActionMessage("role.permissions.performTask.required", true));
				    	saveMessages(request, messages);
    				}
    				request.setAttribute("actionType", "edit");
    				return mapping.findForward("failure");
    			}
        	}
        }
        catch(Exception e)
        {
            // Catches only what escapes the helpers, such as the cast above or a forward lookup,
            // because each helper catches its own exceptions.
            n2bbLog.error( "exception - message... " + e.getMessage(), e);
			
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
        }

        if (!errors.isEmpty()) {  
            saveErrors(request, errors);
        }
           
        return fwd;
    }
    
	/**
	 * Add Role
	 * @param errors - ActionErrors
	 * @param session - HttpSession
	 * @return
	 */
    private boolean addRole(ActionErrors errors, HttpSession session) 
    {
 	    n2bbLog.debug("enter");

 	    try
 	    {
        	// The lists go into the session, not the request, so they stay available after this
        	// request ends.
        	session.setAttribute("moduleAreaLists", SecurityManager.getInstance().getModuleAreaLists());
			return true;
		}
		catch (Exception e)
		{
        	// A failure records two messages, the add-specific one and the generic error.other.
        	errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.roleAction.add"));
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
       	    n2bbLog.error(e.getMessage(), e);
		}
		
		return false;
    }
    
	/**
	 * Save Role
	 * @param errors - ActionErrors
	 * @param form - RoleForm
	 * @return
	 */
    private boolean saveRole(ActionErrors errors, RoleForm form) 
    {
 	    n2bbLog.debug("enter");
 	    IAuthorizationManager authorizationManager=null;
 	    try
 	    {	
 	    	 authorizationManager = AuthorizationManager.getInstance();
 	    	
 	    	
 	    	// Only the map values are used, and each must parse as a long. A value of "12" becomes
 	    	// Permission(12), while a non-numeric value throws and is reported as a save error.
 	    	Map<String, String> permissionsMap = form.getPermissionMap();
 	    	n2bbLog.debug("Permissions Map -->"+ permissionsMap);
 	 	   
 	 	   n2bbLog.debug("Role Name-->"+ form.getN2RoleName() + ":: Description--->" + form.getDescription());
 	 	   
 	 	   // getN2RoleName returns "" for a null name, and the form's validate rejects "" before
 	 	   // this point.
 	 	   Role role = new Role(form.getN2RoleName() , form.getDescription());
	    	
 	 	   Set permissions = permissionsMap.entrySet();
 	 	   
 	 	   //Create the Role with the new permissions  
	    	Iterator iter = permissions.iterator();
	        while (iter.hasNext()) {
	          	Map.Entry element = (Map.Entry)iter.next();
	            role.addACL(new ACLEntry(role,  new Permission(Long.parseLong(element.getValue().toString()))));
	        }
 	        //********* validate Duplication of Role *************//
	        List<Role> roles = authorizationManager.getRoles();
	       // Validate for Role Names
	        for(Role temprole: roles){
	        	
	        	// The check uses case-sensitive equals, so "Admin" and "admin" can both exist. The
	        	// role and its ACL are built in memory first, but createRole is reached only when
	        	// no existing name matches.
	        	if(temprole.getName().equals(role.getName())){
	        		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.roleAction.duplicate"));
	        		return false;
	        	}
	        }
	        //Create Role
	        authorizationManager.createRole(role);
 	        
			return true;
		}
		catch (Exception e)
		{
	       	errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.roleAction.save"));
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
       	    n2bbLog.error(e.getMessage(), e);
       	    
		}

		return false;
    }
    
	/**
	 * Edit Role
	 * @param errors - ActionErrors
	 * @param session - HttpSession
	 * @param request - HttpServletRequest
	 * @param actionForm - RoleForm
	 * @return
	 */
    private boolean editRole(ActionErrors errors, HttpSession session, 
    		HttpServletRequest request, ActionForm actionForm) 
    {
 	    n2bbLog.debug("enter");

 	    try
 	    {	    	
 	    	// get the query parameters 
	    	String n2RoleName = request.getParameter("n2RoleName");
	    	// The request parameter takes precedence. The form's name is a fallback and is "" if
	    	// the form never received one.
	    	n2bbLog.debug("role name... " + n2RoleName);
 	    	// fall back to the role name held by the form when the request has no parameter
	    	if (n2RoleName == null) {
		    	n2RoleName = ((RoleForm)actionForm).getN2RoleName();
	    	}
 	    
 	    	try
 	    	{	
 	    	    IAuthorizationManager authorizationManager = AuthorizationManager.getInstance();
 	    		// If this lookup yields null, the getACL call below throws, and the inner catch
 	    		// reports error.roleAction.edit.
 	    		Role role = authorizationManager.getRole(n2RoleName);
 	    	
 	    		// The array is sized to the ACL and filled in the set's iteration order. For
 	    		// example, entries with ids 3 and 7 give {"3","7"}, the same string form the
 	    		// permission map carries back on update.
 	    		String permissions[] = new String[role.getACL().size()];
 	    		n2bbLog.debug("The permissions size --->"+ role.getACL().size());
 	    		
 	    		Iterator<ACLEntry> aclEntryIterator = role.getACL().iterator();
 	    		int count=0;
 	    		while(aclEntryIterator.hasNext()){
 	    			
 	    			permissions[count++]= String.valueOf(aclEntryIterator.next().getPermission().getId());
 	    			
 	    		}
 	    	
 	    		// A new form is built and published as the "roleForm" request attribute rather
 	    		// than filling the passed-in form. Its action is set to edit.
 	    		RoleForm form = new RoleForm();
 	    	
 	    		form.setN2RoleName(role.getName());
 	    		form.setDescription(role.getDescription());
 	    		form.setPermissions(permissions);
 	    		//Set the Action to Edit
 	    		form.setAction("edit");
 	    		
 	    		SecurityManager secMgr = SecurityManager.getInstance();
 	    	
 	    		//List all the Users who are assigned this role
 	    		Set<UserBean> users = secMgr.getUserData(role.getName());
 	    		
 	    		form.setUsers(users);
 	    	
 	    		request.setAttribute("roleForm", form);

 		   		return true;
 	    	}
 	    	catch (Exception e)
 	    	{
 	    		// The inner catch covers role loading and adds only the edit message. The outer
 	    		// catch covers reading the name and the cast, and also adds error.other.
 	    		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.roleAction.edit"));
 	    		n2bbLog.error("failed to get role exception - message... " + e.getMessage(), e);
 	    	}
 	    }
 	    catch(Exception e)
 	    {
 	    		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.roleAction.edit"));
 	    		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
 	    		n2bbLog.error(e.getMessage(), e);
 	    }

		return false;
    }
    
	/**
	 * Update the Role
	 * @param errors - ActionErrors
	 * @param form - RoleForm
	 * @return
	 */
    private boolean updateRole(ActionErrors errors, RoleForm form) 
    {
 	    n2bbLog.debug("enter");
 	    
 	    try
 	    {
 	    	// All three services are obtained before the role is touched, so a lookup failure
 	    	// aborts before any change.
 	    	ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
 	    	
 	    	IAuthorizationManager authorizationManager = AuthorizationManager.getInstance();
 	    	
 	    	SecurityManager securityManager = SecurityManager.getInstance();
 	    	
 	    	Role role = authorizationManager.getRole(form.getN2RoleName());
 	    	
 	    	role.setDescription(form.getDescription());
 	    	
 	    	//Remember the "Perform Task" permission, then delete all the Role's assigned permissions
 	    	Set<ACLEntry> setACLEntries =  role.getACL();
 	    	// An id of 0 means the role held no permission named Perform Task. The name comparison
 	    	// ignores case, and the first match wins.
 	    	long performTaskId = 0;
 	    	for (ACLEntry entry : setACLEntries) {
 	    		if(entry.getPermission().getName().equalsIgnoreCase("Perform Task"))
 	    		{
 	    			performTaskId = entry.getPermission().getId();
 	    			break;
 	    		}
			}
 	    	// The loaded role's ACL is cleared before the Perform Task check. If the check
 	    	// refuses, updateRole is never called with this emptied role.
 	    	role.getACL().clear();
 	    	
 	    	n2bbLog.debug("Permission IDs-->");
 	    	
 	    	Map<String, String> permissionsMap = form.getPermissionMap();
 	    	boolean performTaskPermissionStatus = false;
 	    	
 	    	boolean isResourceExists = false;
 	    	// "Perform Task" may not be dropped while a user of this role is a resource
 	    	if(performTaskId != 0)
 	    	{
	 	    	Set<UserBean> users = securityManager.getUserData(role.getName());
	 			
 	    		for(UserBean user : users)
	 			{
 	    			// A single user of this role who has a resource is enough to require that
 	    			// Perform Task be kept.
 	    			if(resourceManager.getResourceByUser(user.getUserName()) != null)
 	    			{
 	    				isResourceExists = true;
 	    				break;
 	    			}
	 			}
 	    		if(isResourceExists)
 	    		{
 	    			for (Map.Entry<String, String> entry : permissionsMap.entrySet()) {
 	    				// Each submitted value is compared with the remembered id. For example,
 	    				// with performTaskId 5, values {"2","5"} pass, while {"2"} fails.
 	    				if(Long.parseLong(entry.getValue().toString()) == performTaskId)
 	    				{
 	    					performTaskPermissionStatus = true;
 	    					break;
 	    				}
						
					}
 		    		if(!performTaskPermissionStatus)
 		    		{
 		    			// Returns false without adding any error, which execute turns into the
 		    			// performTask message and a forward back to edit.
 		    			return false;
 		    		}
 	    		}

		    }
 	 	   
 	    	//Add back all the permissions selected from the Permission Page
 	    	n2bbLog.debug("Permissions Map -->"+ permissionsMap);
 	 	   
 	    	n2bbLog.debug("Role Name-->"+ form.getN2RoleName() + ":: Description--->" + form.getDescription());
 	 	   
 	    	Set permissions = permissionsMap.entrySet();
 	    
	    	Iterator iter = permissions.iterator();
	        while (iter.hasNext()) {
	          	Map.Entry element = (Map.Entry)iter.next();
	            // Re-adds every submitted id, parsed the same way as in saveRole. An empty map
	            // leaves the role with no ACL entries unless the Perform Task rule refused above.
	            role.addACL(new ACLEntry(role,  new Permission(Long.parseLong(element.getValue().toString()))));
	        }
	        
	        //Update the Role
	        authorizationManager.updateRole(role);

	        return true;
	    }
	    catch(Exception e)
	    {
	    	// Any exception, including a non-numeric permission id, is reported as an update error
	    	// plus error.other.
	    	errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.roleAction.update"));
	    	errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
	    	n2bbLog.error(e.getMessage(), e);
	    }

		return false;
    }
}
