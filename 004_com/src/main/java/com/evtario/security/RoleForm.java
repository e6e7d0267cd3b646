package com.evtario.security;

import com.evtario.user.UserBean;
import com.sysavio.workflow.auth.Module;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form bean for creating and editing a role. Fields keep their values within one form
 * instance until reset runs.
 */
public final class RoleForm extends ActionForm {
	
	private static final long serialVersionUID = 119843652504351718L;
	
	private Logger n2bbLog = Logger.getLogger(RoleForm.class); 
	/**
	 * Defaults to "add", and reset restores it, so a fresh form starts in add mode.
	 */
	private String action = "add";
	private String n2RoleName; 	//Role Name
	private String description; //Description of the Role
	/**
	 * Starts as an empty array instead of null, so an unset selection reads as no permissions.
	 */
	private String[] permissions = new String[0];
	private List<Module> modules;  // displays modules for creating Role
	private Set<UserBean> users;
	private String assignedUsers[] = new String[0]; //To add the users to the role
	/**
	 * Values are permission ids as decimal strings. RolesAction reads only the values, parsing
	 * each with Long.parseLong, and ignores the keys.
	 */
	private Map<String, String> permissionMap =  new HashMap<String,String>();
	
	public String getAction()
	{
		return action;
	}
	
	/**
	 * This method and getPermissionsMap form a keyed property named permissionsMap, which sets and
	 * reads one entry at a time. getPermissionMap returns the whole map.
	 */
	public void setPermissionsMap(String key, String value)
	{
		permissionMap.put(key,value);
	}
	
	public String getPermissionsMap(String key)
	{
		return permissionMap.get(key);
	}
	
	/**
	 * Returns the live map, not a copy, so callers see and change the form's own entries.
	 */
	public Map<String, String> getPermissionMap()
	{
		return permissionMap;
	}
	
	public void setAction(String action)
	{
		this.action = action;
	}
	
    /**
     * Get the Name of the Role
     * @return String -  Role Name
     */
    public String getN2RoleName() {
        // Never returns null. An unset name reads as "", which validate treats as missing.
        return (n2RoleName == null) ? "" : n2RoleName;
    }
    
    /**
     * Get the Description of the Role
     * @return String -  Role Description
     */
    public String getDescription() {
        return (description == null) ? "" : description;
    }
    
    /**
     * Get the Permissions for this Role
     * @return String[]  Permissions
     */
    public String[] getPermissions() {
        // Can return null, but only if setPermissions was given null.
        return (permissions);
    }
    
    /**
     * Set the Name of this Role
     * @param n2RoleName Role Name
     */
    public void setN2RoleName(String n2RoleName) {
        this.n2RoleName = n2RoleName;
    }
    
	/**
	 * Set the description of this Role
	 * @param description Role Description
	 */
    public void setDescription(String description) {
        this.description = description;
    }
    
	/**
	 * Set the permissions for this role
	 * @param permissions the permissions for this role
	 */
    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }
    
    /**
     * Reset bean properties to their default state, as needed for form beans.
     * @param mapping The mapping used to select this instance
     * @param request The HTTP request we are processing
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
    	// Only these four fields are reset. permissionMap, modules, users and assignedUsers keep
    	// whatever earlier requests put there.
    	this.action = "add";
    	n2RoleName = null;
    	description = null;
    	permissions = new String[0];  /* for form checkboxes all boxes have to uncheck in unchecked state */
    } 

	/**
	 * Validate the properties that have been set for this HTTP request, 
	 * and return an ActionErrors object that encapsulates any validation 
	 * errors that have been found. If no errors are found, return null or an ActionErrors object with no recorded error messages.
	 * @param mapping The mapping used to select this instance
	 * @param request The HTTP request we are processing
	 * @return org.apache.struts.action.ActionErrors
	 */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        // Always returns a non-null ActionErrors, and an empty one means valid. Only the role name
        // is checked, and it is not trimmed, so a blank-space name passes.
        ActionErrors errors = new ActionErrors();
        try {
        	// validating that user entered Role Name.
    		if (getN2RoleName().equals("")) 
        	{
        		errors.add("roleName", new ActionError("error.role.roleName.required"));
        	}
        }
        catch(Exception e)
        {
            // An unexpected failure becomes a global validation error instead of propagating.
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other.validation"));
        	n2bbLog.error(e.getMessage(), e);
        }
        return errors;
    }
	
	/**
	 * Get the available modules for the application
	 * @return List<Module> - list of modules
	 */
    public List<Module> getModules()
    {
    	return modules;
    }
    
	/**
	 * Set the available modules for the application
	 */
    public void setModules(List<Module> modules)
    {
    	this.modules = modules;
    }
    
    /**
     * Get the Set of users associated with this role
     * @return users - Set<UserBean>
     */
    public Set<UserBean> getUsers() 
    {
    	return users;
    }

    /**
     * Set the Set of users associated with this role
     * @param users - Set<UserBean>
     */
    public void setUsers(Set<UserBean> users)
    {
    	this.users = users;
    }
    
    /**
     * Get the users assigned to this role
     * @return assignedUsers - String[]
     */
    public String[] getAssignedUsers()
    {
    	return this.assignedUsers;
    }

    /**
     * Set the users assigned to this role
     * @param assignedUsers - String[]
     */
    public void setAssignedUsers(String assignedUsers[])
    {
    	this.assignedUsers = assignedUsers;
    }
    
}
